/*
 * Defines a sword built from the standard sword attributes. It is fixed at a stack size of one,
 * takes no durability loss, accepts no repair item, resists fire, reports a custom entity, and
 * cannot go inside container items.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

import org.jetbrains.annotations.NotNull;

public class ZeldrisSword extends SwordItem {
    public ZeldrisSword(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    /**
     * Because depletion is off, the sword never wears down, so the false from isValidRepairItem
     * leaves nothing to repair.
     */
    public boolean canBeDepleted() {
        return false;
    }

    public boolean isValidRepairItem(@NotNull ItemStack toRepair, @NotNull ItemStack repair) {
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
}
