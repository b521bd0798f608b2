package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;

import org.jetbrains.annotations.NotNull;

/** A unique sword: never stacks, never breaks, can't be repaired, resists fire and can't be stored in container items. */
public class LostvayneSword extends SimpleSwordItem {

    /**
     * The overrides below apply whatever the passed properties say about stacking, durability,
     * repair, fire or containers.
     */
    public LostvayneSword(Tier tier, int damage, float attackSpeed, Item.Properties properties) {
        super(tier, damage, attackSpeed, properties);
    }

    public int getMaxStackSize(ItemStack stack) {
        return 1; // You simply cannot make more than one!
    }

    /**
     * Returning false means hits and use never wear the sword down, whatever the tier's uses.
     */
    public boolean canBeDepleted() {
        return false; // You can't break this!
    }

    public boolean isValidRepairItem(@NotNull ItemStack toRepair, @NotNull ItemStack repair) {
        return false; // You can't repair this!
    }

    public boolean isFireResistant() {
        return true; // If you drop this in lava, it survives!
    }

    public boolean hasCustomEntity(ItemStack stack) {
        return true; // Dropping this uses a custom item entity.
    }

    public boolean canFitInsideContainerItems() {
        return false; // You cannot shulker this!
    }
}
