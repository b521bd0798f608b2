/*
 * Sword item that keeps SimpleSwordItem's combat stats but changes how it behaves as an item: a
 * stack holds one, it cannot be repaired, it resists fire, it reports a custom item entity and it
 * cannot go inside container items.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;

import org.jetbrains.annotations.NotNull;

public class ZeldrisSword extends SimpleSwordItem {
    public ZeldrisSword(Tier pTier, int pAttackDamageModifier, float pAttackSpeedModifier, Item.Properties properties) {
        super(pTier, pAttackDamageModifier, pAttackSpeedModifier, properties);
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    /**
     * Returning false means durability is never used up, so repair has nothing to restore, which
     * fits the repair check below that rejects every item.
     */
    @Override
    public boolean canBeDepleted() {
        return false;
    }

    @Override
    public boolean isValidRepairItem(@NotNull ItemStack toRepair, @NotNull ItemStack repair) {
        return false;
    }

    @Override
    public boolean isFireResistant() {
        return true;
    }

    @Override
    public boolean hasCustomEntity(ItemStack stack) {
        return true;
    }

    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }
}
