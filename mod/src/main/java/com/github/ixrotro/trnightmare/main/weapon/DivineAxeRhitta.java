/*
 * Gives a sword-type item the same single-stack, unbreakable, unrepairable and fire-proof settings
 * as the plain weapons, plus a static applyEnchants that keeps four engravings on it. When a
 * DivineAxeRhitta enters a hand slot, flame weapon is set to level 2 and pride, holy weapon and
 * tsukumogami to level 1. Each is added only if the stack does not already carry it.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.manasmods.tensura.enchantment.TensuraEnchantments;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jetbrains.annotations.NotNull;

public class DivineAxeRhitta extends SwordItem {
    public DivineAxeRhitta(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    /**
     * Returning false keeps the stack from taking durability damage, and isValidRepairItem below
     * refuses every candidate.
     */
    public boolean canBeDepleted(){
        return false;
    }

    public boolean isValidRepairItem(@NotNull ItemStack stack, @NotNull ItemStack repairCandidate) {
        return false;
    }

    public boolean isFireResistant() {
        return true;
    }

    public boolean hasCustomEntity(ItemStack stack) {
        return true;
    }

    public boolean canFitInsideContainerItems() {
        return false;
    }


    public static void applyEnchants(ItemStack newStack, ItemStack oldStack, LivingEntity holder, EquipmentSlot changedSlot) {
        if (changedSlot.getType() == EquipmentSlot.Type.HAND && newStack.getItem() instanceof DivineAxeRhitta) {
            // All four enchantments are resolved against the holder's level before any check is
            // made, whether or not they end up engraved.
            Enchantment flameWeapon = TensuraEnchantmentAccess.enchantment(holder.level(), NightmareEngravements.FLAME_WEAPON);
            Enchantment pride = TensuraEnchantmentAccess.enchantment(holder.level(), NightmareEngravements.PRIDE);
            Enchantment holyWeapon = TensuraEnchantmentAccess.enchantment(holder.level(), TensuraEnchantments.HOLY_WEAPON);
            Enchantment tsukumogami = TensuraEnchantmentAccess.enchantment(holder.level(), TensuraEnchantments.TSUKUMOGAMI);

            // Flame weapon is written at level 2, but the guard only tests for below 1. A stack
            // already holding level 1 therefore keeps level 1 and is not raised to 2.
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, flameWeapon) < 1) {
                EngravingEnchantment.engrave(newStack, flameWeapon, 2);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, pride) < 1) {
                EngravingEnchantment.engrave(newStack, pride, 1);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, holyWeapon) < 1) {
                EngravingEnchantment.engrave(newStack, holyWeapon, 1);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, tsukumogami) < 1) {
                EngravingEnchantment.engrave(newStack, tsukumogami, 1);
            }
        }
    }
}
