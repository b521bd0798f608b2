package com.github.ixrotro.trnightmare.emc.pe.api;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item as knowledge and EMC see it: the item alone, stack size ignored. */
public record ItemInfo(Item item) {

    public static ItemInfo fromStack(ItemStack stack) {
        return new ItemInfo(stack.getItem());
    }

    public Holder<Item> getItem() {
        return BuiltInRegistries.ITEM.wrapAsHolder(item);
    }
}
