/*
 * Defines a sword item whose overrides return constants: a max stack size of 1, true for the
 * custom-entity check, and fixed booleans for the other checks, including a repair check that
 * rejects every pair of stacks. Its static helper engraves three enchantments onto a stack of this
 * item when the slot type is a hand.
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

public class GalandHalberd extends SwordItem {
    public GalandHalberd(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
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
     * DARKNESS_WEAPON goes on at level 2, and SOUL_EATER and TSUKUMOGAMI at level 1. An
     * enchantment already at level 1 or more is left alone, so calling this repeatedly changes
     * nothing once all three are present. The other two parameters are not read.
     */
    public static void applyEnchants(ItemStack toStack, ItemStack fromStack, LivingEntity entity, EquipmentSlot toSlot) {
        if (toSlot.m_20743_() == EquipmentSlot.Type.HAND && toStack.m_41720_() instanceof GalandHalberd) {
            Enchantment enchant1 = (Enchantment) NightmareEngravements.DARKNESS_WEAPON.get();
            Enchantment enchant2 = (Enchantment) TensuraEnchantments.SOUL_EATER.get();
            Enchantment enchant3 = (Enchantment) TensuraEnchantments.TSUKUMOGAMI.get();
            if (toStack.getEnchantmentLevel(enchant1) < 1) {
                EngravingEnchantment.engrave(toStack, enchant1, 2);
            }
            if (toStack.getEnchantmentLevel(enchant2) < 1) {
                EngravingEnchantment.engrave(toStack, enchant2, 1);
            }
            if (toStack.getEnchantmentLevel(enchant3) < 1) {
                EngravingEnchantment.engrave(toStack, enchant3, 1);
            }
        }
    }
}
