// Stand-in for Minecraft's RandomizableContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer extends Container {
    ResourceKey<LootTable> getLootTable();
    void setLootTable(ResourceKey<LootTable> table);
    default void setLootTable(ResourceKey<LootTable> table, long seed) { setLootTable(table); setLootTableSeed(seed); }
    long getLootTableSeed();
    void setLootTableSeed(long seed);
    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> table) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer c) c.setLootTable(table, random.nextLong());
    }
}
