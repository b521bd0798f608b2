package com.github.ixrotro.trnightmare.entity.velgaia;

import com.github.ixrotro.trnightmare.config.mob.VelgaiaConfig;
import com.github.ixrotro.trnightmare.registry.entity.VelgaiaRegistration;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Helpers for the Velgaia egg {@link net.minecraft.world.item.ItemStack} form.
 * Hatching happens in {@link VelgaiaEggBlockEntity}; this class only handles the
 * item shape -- how to create one, and how to read/write its progress.
 *
 * The stack's progress lives in {@link DataComponents#CUSTOM_DATA} under the
 * key {@value #PROGRESS} so it follows the item into a player's inventory and
 * survives a re-place into the egg block.
 */
public final class VelgaiaEgg {
    /** CustomData key read/written by the item and the block entity. */
    public static final String PROGRESS = "VelgaiaProgress";

    /**
     * Static helpers only; never instantiated.
     */
    private VelgaiaEgg() {}

    /** A fresh, zero-progress Velgaia egg. */
    public static ItemStack createStack() {
        return new ItemStack(VelgaiaRegistration.VELGAIA_EGG_ITEM.get());
    }

    /** A Velgaia egg carrying {@code progressTicks} of accumulated hatching. */
    public static ItemStack createStack(int progressTicks) {
        ItemStack stack = createStack();
        // Zero or negative progress leaves the stack without custom data, matching a fresh egg.
        if (progressTicks > 0) {
            CompoundTag tag = new CompoundTag();
            tag.putInt(PROGRESS, progressTicks);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /** Hatching progress carried by an egg stack, in ticks; 0 if none. */
    public static int progress(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 0;
        // A missing key reads as 0, and negative stored values are raised to 0.
        return Math.max(0, data.copyTag().getInt(PROGRESS));
    }

    /** Configured hatch duration in ticks (floored at 20). */
    public static int hatchTicks() {
        // For example, hatchSeconds 300 gives 6000 ticks. The floor of 20 ticks is one second.
        return Math.max(20, (int) Math.round(VelgaiaConfig.get().hatchSeconds * 20.0));
    }

    /** 0..1 fraction of the hatch completed for a given progress value. */
    public static float fraction(int progressTicks) {
        // The fraction follows the current config, so it shifts if hatchSeconds changes.
        return Mth.clamp((float) progressTicks / hatchTicks(), 0f, 1f);
    }
}
