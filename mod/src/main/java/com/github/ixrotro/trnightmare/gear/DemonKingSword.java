/*
 * A sword built from a tier plus the given damage and speed, with overrides that keep it as a
 * single, unbreakable, fire-resistant stack that can't be repaired or placed inside container
 * items.
 */
package com.github.ixrotro.trnightmare.gear;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

import org.jetbrains.annotations.NotNull;

public class DemonKingSword extends SwordItem {

    public DemonKingSword(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        // createAttributes adds the tier's damage bonus to attackDamage and sets attackSpeed as
        // the speed modifier.
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    /**
     * With depletion off, durability is not used up.
     */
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

    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }
}
