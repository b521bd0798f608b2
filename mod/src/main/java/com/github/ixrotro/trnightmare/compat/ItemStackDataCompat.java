/*
 * Reads an item stack's custom-data component as a compound tag, using the empty component when
 * the stack has none, and writes a tag back by setting a new component built from it.
 */
package com.github.ixrotro.trnightmare.compat;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ItemStackDataCompat {
    private ItemStackDataCompat() {
    }

    public static CompoundTag copyOrEmptyTag(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.copyTag();
    }

    public static void applyTag(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static boolean hasCustomData(ItemStack stack) {
        // A stack whose component is present but holds an empty tag counts as having no custom
        // data.
        return stack.has(DataComponents.CUSTOM_DATA) && !copyOrEmptyTag(stack).isEmpty();
    }
}
