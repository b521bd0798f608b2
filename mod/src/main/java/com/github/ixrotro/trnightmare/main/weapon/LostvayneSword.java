/*
 * Has the same single-stack, unbreakable, unrepairable, fire-proof sword settings as its siblings.
 * applyEnchants keeps two engravings on it: darkness weapon at level 2 and tsukumogami at level 1.
 * They are added when a LostvayneSword enters either hand and the stack does not already hold
 * them.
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

public class LostvayneSword extends SwordItem {
    public LostvayneSword(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    /**
     * No durability damage is ever taken, and isValidRepairItem refuses every candidate.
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
        // HAND covers both main hand and off hand. The stack in the changed slot is the one
        // engraved, and the holder supplies the level used to resolve the enchantments.
        if (changedSlot.getType() == EquipmentSlot.Type.HAND && newStack.getItem() instanceof LostvayneSword) {
            Enchantment darknessWeapon = TensuraEnchantmentAccess.enchantment(holder.level(), NightmareEngravements.DARKNESS_WEAPON);
            Enchantment tsukumogami = TensuraEnchantmentAccess.enchantment(holder.level(), TensuraEnchantments.TSUKUMOGAMI);

            // The guards test for below 1, so calling this again on an already engraved stack
            // changes nothing.
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, darknessWeapon) < 1) {
                EngravingEnchantment.engrave(newStack, darknessWeapon, 2);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, tsukumogami) < 1) {
                EngravingEnchantment.engrave(newStack, tsukumogami, 1);
            }
        }
    }
}
