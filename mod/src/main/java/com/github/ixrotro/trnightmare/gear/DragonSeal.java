/*
 * Unlike the other single-stack weapons here, the constructor fixes the tier to LOW_MAGISTEEL and
 * takes no other arguments. Stacks hold one item, report no depletion and accept no repair item.
 * The item is fire resistant, reports a custom entity and is refused by container items.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class DragonSeal extends SimpleSwordItem {
    public DragonSeal() {
        super(TensuraToolTiers.LOW_MAGISTEEL);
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
