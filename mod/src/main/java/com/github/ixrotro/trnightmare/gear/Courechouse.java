/*
 * Implements a sword whose attributes are built from the given tier, damage and speed, and which
 * returns fixed answers: a stack size of 1, no depletion, no repair, fire resistance, a custom
 * entity flag, and no fitting inside container items.
 */
package com.github.ixrotro.trnightmare.gear;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

import org.jetbrains.annotations.NotNull;

public class Courechouse extends SwordItem {
    public Courechouse(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(tier, properties.attributes(createAttributes(tier, attackDamage, attackSpeed)));
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    public boolean canBeDepleted() {
        return false;
    }

    @Override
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
