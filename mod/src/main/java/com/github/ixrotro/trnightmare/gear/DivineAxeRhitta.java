/*
 * A SimpleSwordItem built from the tier, damage, speed and properties the caller passes in. Its
 * overrides hold a stack to one item, return false for depletion and reject every repair item.
 * They also make it fire resistant, report a custom entity and keep it out of container items.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;

import org.jetbrains.annotations.NotNull;

public class DivineAxeRhitta extends SimpleSwordItem {
    public DivineAxeRhitta(Tier tier, int damage, float speed, Item.Properties properties) {
        super(tier, damage, speed, properties);
    }
    public int getMaxStackSize(ItemStack pStack) {
        return 1;
    }
    public boolean canBeDepleted() {
        return false;
    }
    public boolean isValidRepairItem(@NotNull ItemStack pToRepair, @NotNull ItemStack pRepair) {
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
