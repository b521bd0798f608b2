// Stand-in for Minecraft's LootPool: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final String name; private final List<LootPoolEntryContainer> entries; private final List<LootItemCondition> conditions; private final NumberProvider rolls;
    LootPool(String name, List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions, NumberProvider rolls) { this.name = name; this.entries = entries; this.conditions = conditions; this.rolls = rolls; }
    public String getName() { return name; }
    public static Builder lootPool() { return new Builder(); }
    public void addRandomItems(Consumer<ItemStack> out, LootContext ctx) {
        for (LootItemCondition c : conditions) if (!c.test(ctx)) return;
        // Rolls ignore luck, while Minecraft adds bonus rolls times luck and adjusts entry weights
        // by quality and luck.
        int n = rolls.getInt(ctx);
        for (int i = 0; i < n; i++) {
            List<LootPoolEntryContainer> ok = new ArrayList<>(); int total = 0;
            for (LootPoolEntryContainer e : entries) if (e.canRun(ctx)) { ok.add(e); total += e.getWeight(); }
            if (total <= 0) continue;
            int pick = ctx.getRandom().nextInt(total);
            // The chosen entry's items go straight to the output, while Minecraft also runs them
            // through the pool's item functions.
            for (LootPoolEntryContainer e : ok) { pick -= e.getWeight(); if (pick < 0) { e.createItemStack(out, ctx); break; } }
        }
    }
    public static class Builder {
        private String name; private final List<LootPoolEntryContainer> entries = new ArrayList<>(); private final List<LootItemCondition> conditions = new ArrayList<>(); private NumberProvider rolls = ConstantValue.exactly(1f);
        public Builder name(String n) { name = n; return this; }
        public Builder setRolls(NumberProvider r) { rolls = r; return this; }
        public Builder add(LootPoolEntryContainer.Builder<?> e) { entries.add(e.build()); return this; }
        public Builder when(LootItemCondition.Builder c) { conditions.add(c.build()); return this; }
        public LootPool build() { return new LootPool(name, entries, conditions, rolls); }
    }
}
