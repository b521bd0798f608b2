// Stand-in for Minecraft's LootTable: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<LootPool> pools;
    public LootTable(List<LootPool> pools) { this.pools = new ArrayList<>(pools); }
    public void addPool(LootPool pool) { pools.add(pool); }
    public LootPool getPool(String name) { for (LootPool p : pools) if (name.equals(p.getName())) return p; return null; }
    /**
     * Pool output is passed on unchanged, while Minecraft also applies table functions and splits
     * stacks above their maximum size.
     */
    public void getRandomItems(LootContext ctx, Consumer<ItemStack> out) { for (LootPool p : pools) p.addRandomItems(out, ctx); }
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, params.getLevel().getRandom().nextLong()); }
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        ObjectArrayList<ItemStack> l = new ObjectArrayList<>(); getRandomItems(new LootContext(params, net.minecraft.util.RandomSource.create(seed)), l::add); return l;
    }
    public static Builder lootTable() { return new Builder(); }
    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();
        public LootTable build() { return new LootTable(pools); }
    }
}
