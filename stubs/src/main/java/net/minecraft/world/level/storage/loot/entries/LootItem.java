// Stand-in for Minecraft's LootItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;

public class LootItem extends LootPoolSingletonContainer {
    private final Item item;
    LootItem(Item item, Builder b) { super(b.weight, b.conditions, b.functions); this.item = item; }
    protected void createItemStack(Consumer<ItemStack> out, LootContext ctx, boolean unused) { out.accept(new ItemStack(item)); }
    public static Builder lootTableItem(ItemLike item) { return new Builder(item.asItem()); }
    public static class Builder extends LootPoolSingletonContainer.Builder<Builder> {
        private final Item item;
        Builder(Item item) { this.item = item; }
        protected Builder getThis() { return this; }
        public LootItem build() { return new LootItem(item, this); }
    }
}
