/*
 * Defines a sword item with the same constant overrides as the other fixed weapons: a stack size
 * of 1, a repair check that is always false, and true for the custom-entity check. Its static
 * helper engraves two enchantments onto a stack of this item when the slot type is a hand.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.manasmods.tensura.enchantment.EngravingEnchantment;
import com.github.manasmods.tensura.registry.enchantment.TensuraEnchantments;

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
        super(tier, attackDamage, attackSpeed, properties);
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    public boolean m_41465_() {
        return false;
    }

    public boolean m_6832_(@NotNull ItemStack toRepair, @NotNull ItemStack repair) {
        return false;
    }

    public boolean m_41475_() {
        return true;
    }

    public boolean hasCustomEntity(ItemStack stack) {
        return true;
    }

    public boolean m_142095_() {
        return false;
    }

    /**
     * DARKNESS_WEAPON is engraved at level 2 and TSUKUMOGAMI at level 1, each only while its
     * current level is below 1. This makes the call idempotent once both are present.
     */
    public static void applyEnchants(ItemStack toStack, ItemStack fromStack, LivingEntity entity, EquipmentSlot toSlot) {
        if (toSlot.m_20743_() == EquipmentSlot.Type.HAND && toStack.m_41720_() instanceof LostvayneSword) {
            Enchantment enchant1 = (Enchantment) NightmareEngravements.DARKNESS_WEAPON.get();
            Enchantment enchant2 = (Enchantment)TensuraEnchantments.TSUKUMOGAMI.get();
            if (toStack.getEnchantmentLevel(enchant1) < 1) {
                EngravingEnchantment.engrave(toStack, enchant1, 2);
            }
            if (toStack.getEnchantmentLevel(enchant2) < 1) {
                EngravingEnchantment.engrave(toStack, enchant2, 1);
            }
        }
    }
}
