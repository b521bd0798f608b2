// Stand-in for Minecraft's ItemCost: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<net.minecraft.world.item.Item> item, int count, DataComponentPredicate components, ItemStack itemStack) {
    public ItemCost(Holder<net.minecraft.world.item.Item> item, int count, DataComponentPredicate components) { this(item, count, components, new ItemStack(item, count)); }
    public ItemCost(ItemLike item, int count) { this(BuiltInRegistries.ITEM.wrapAsHolder(item.asItem()), count, DataComponentPredicate.EMPTY); }
    public ItemCost(ItemLike item) { this(item, 1); }
    /**
     * Also demands count items; Minecraft's test checks only the item and the components.
     */
    public boolean test(ItemStack stack) { return stack.is(item.value()) && stack.getCount() >= count && components.test(stack.getComponents()); }
}
