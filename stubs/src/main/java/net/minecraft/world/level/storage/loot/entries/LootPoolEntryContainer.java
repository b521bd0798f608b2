// Stand-in for Minecraft's LootPoolEntryContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootPoolEntryContainer {
    protected final List<LootItemCondition> conditions; protected final int weight;
    protected LootPoolEntryContainer(List<LootItemCondition> conditions, int weight) { this.conditions = conditions; this.weight = weight; }
    public boolean canRun(LootContext ctx) { for (LootItemCondition c : conditions) if (!c.test(ctx)) return false; return true; }
    /**
     * Returns the raw weight; Minecraft computes max(floor(weight + quality × luck), 0), and no
     * quality exists here.
     */
    public int getWeight() { return weight; }
    public abstract void createItemStack(Consumer<ItemStack> out, LootContext ctx);
    public abstract static class Builder<T extends Builder<T>> {
        protected final List<LootItemCondition> conditions = new ArrayList<>(); protected int weight = 1;
        protected abstract T getThis();
        public T when(LootItemCondition.Builder c) { conditions.add(c.build()); return getThis(); }
        public T setWeight(int w) { weight = w; return getThis(); }
        public abstract LootPoolEntryContainer build();
    }
}
