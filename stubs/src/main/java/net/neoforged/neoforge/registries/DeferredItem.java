// Stand-in for NeoForge's DeferredItem: a DeferredHolder for items that can also make stacks.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceKey<Item> key) { super(key); }

    public static <T extends Item> DeferredItem<T> createItem(ResourceLocation id) { return new DeferredItem<>(ResourceKey.create(Registries.ITEM, id)); }

    @Override public Item asItem() { return get(); }
    public ItemStack toStack() { return toStack(1); }
    public ItemStack toStack(int count) { return new ItemStack(get(), count); }
}
