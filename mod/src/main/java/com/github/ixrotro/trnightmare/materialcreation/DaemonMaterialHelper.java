/*
 * Stores a bound flag as a boolean in an item stack's custom data component: markBound sets it and
 * isBound reads it. Both treat an empty stack as unbound and leave it unchanged.
 */
package com.github.ixrotro.trnightmare.materialcreation;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Reads and sets the bound-material flag ({@link #isBound}) stored in an item stack's custom data.
 */
public final class DaemonMaterialHelper {
    private static final String TAG_BOUND = "TrNightmareDaemonMaterialBound";

    private DaemonMaterialHelper() {
    }

    public static boolean isBound(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) {
            return false;
        }
        // A stack that has custom data but no such key reads as false.
        return cd.copyTag().getBoolean(TAG_BOUND);
    }

    public static void markBound(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        CustomData base = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // copyTag yields a copy, so the change applies only after set stores it back; other keys
        // already present in the custom data are kept.
        CompoundTag tag = base.copyTag();
        tag.putBoolean(TAG_BOUND, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
