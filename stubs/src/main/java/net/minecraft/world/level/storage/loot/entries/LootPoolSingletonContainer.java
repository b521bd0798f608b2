// Stand-in for Minecraft's LootPoolSingletonContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Unlike Minecraft's class, weight lives in the parent here, and there is no quality or
 * luck-adjusted weight.
 */
public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
    protected final List<LootItemFunction> functions;
    protected LootPoolSingletonContainer(int weight, List<LootItemCondition> conditions, List<LootItemFunction> functions) { super(conditions, weight); this.functions = functions; }
    protected abstract void createItemStack(Consumer<ItemStack> out, LootContext ctx, boolean unused);
    public void createItemStack(Consumer<ItemStack> out, LootContext ctx) { createItemStack(s -> { for (LootItemFunction f : functions) s = f.apply(s, ctx); out.accept(s); }, ctx, true); }
    public abstract static class Builder<T extends Builder<T>> extends LootPoolEntryContainer.Builder<T> {
        protected final List<LootItemFunction> functions = new ArrayList<>();
        public T apply(LootItemFunction.Builder f) { functions.add(f.build()); return getThis(); }
    }
}
