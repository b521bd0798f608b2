/*
 * Defines a sword that stacks to one, never loses durability, accepts no repair item, resists
 * fire, reports a custom dropped entity and cannot go inside container items. Its attributes are
 * the standard sword ones built from tier, damage and speed.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

import org.jetbrains.annotations.NotNull;

public class Courechouse extends SwordItem {
    public Courechouse(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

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
}
