// Stand-in for Minecraft's EmptyLootItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public class EmptyLootItem extends LootPoolSingletonContainer {
    EmptyLootItem(Builder b) { super(b.weight, b.conditions, b.functions); }
    protected void createItemStack(Consumer<ItemStack> out, LootContext ctx, boolean unused) {}
    public static Builder emptyItem() { return new Builder(); }
    /**
     * The builder offers weight, conditions and functions but no setQuality, unlike Minecraft's.
     */
    public static class Builder extends LootPoolSingletonContainer.Builder<Builder> {
        protected Builder getThis() { return this; }
        public EmptyLootItem build() { return new EmptyLootItem(this); }
    }
}
