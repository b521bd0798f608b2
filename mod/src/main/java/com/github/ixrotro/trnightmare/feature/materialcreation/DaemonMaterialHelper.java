package com.github.ixrotro.trnightmare.feature.materialcreation;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Custom-data bookkeeping for daemon material items.
 *
 * <p>Two flags live here:
 * <ul>
 *   <li>{@link #markBound} / {@link #isBound} — "daemon-bound material" marker.</li>
 *   <li>{@link #markManifested} / {@link #manifestCost} — "manifested material". A
 *       manifested material remembers the per-item magicule cost it was manifested at
 *       and is also marked as bound.</li>
 * </ul>
 */
public final class DaemonMaterialHelper {
    /**
     * Both keys share the stack's custom-data compound with any other mod data, so writers copy,
     * edit and set it back rather than replacing it.
     */
    private static final String TAG_BOUND = "TrNightmareDaemonMaterialBound";
    private static final String TAG_MANIFEST_COST = "TrNightmareManifestCost";

    private DaemonMaterialHelper() {
    }

    /**
     * Per-item magicule cost this stack was manifested at, or {@code 0} if it was not
     * manifested.
     */
    public static double manifestCost(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0.0D;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return 0.0D;
        }
        // A missing key reads as 0, so a stack that is only bound, or never marked, reports 0.
        return data.copyTag().getDouble(TAG_MANIFEST_COST);
    }

    /**
     * Tags this stack as a manifested material that also counts as daemon-bound,
     * recording the {@code costPerItem} (never below zero).
     */
    public static void markManifested(ItemStack stack, double costPerItem) {
        if (stack.isEmpty()) {
            return;
        }
        // CustomData is immutable, so the tag is copied, edited and set back; every other
        // custom-data key survives.
        CustomData base = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = base.copyTag();
        tag.putBoolean(TAG_BOUND, true);
        // Negative costs are stored as 0, which manifestCost cannot tell apart from "not
        // manifested".
        tag.putDouble(TAG_MANIFEST_COST, Math.max(0.0D, costPerItem));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static boolean isBound(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without the key reads as not bound.
        return data != null && data.copyTag().getBoolean(TAG_BOUND);
    }

    public static void markBound(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Keeps any manifest cost already recorded on the stack.
        CustomData base = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = base.copyTag();
        tag.putBoolean(TAG_BOUND, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
