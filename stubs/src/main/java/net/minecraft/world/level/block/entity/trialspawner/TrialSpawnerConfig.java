// Stand-in for Minecraft's TrialSpawnerConfig: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity.trialspawner;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.SimpleWeightedRandomList;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.storage.loot.LootTable;

public record TrialSpawnerConfig(int spawnRange, float totalMobs, float simultaneousMobs, float totalMobsAddedPerPlayer, float simultaneousMobsAddedPerPlayer, int ticksBetweenSpawn,
                                 SimpleWeightedRandomList<SpawnData> spawnPotentialsDefinition, SimpleWeightedRandomList<ResourceKey<LootTable>> lootTablesToEject, ResourceKey<LootTable> itemsToDropWhenOminous) {
    /**
     * Loot lists are empty and the ominous table null, while Minecraft's default names loot tables
     * for both.
     */
    public static final TrialSpawnerConfig DEFAULT = new TrialSpawnerConfig(4, 6f, 2f, 2f, 1f, 40, SimpleWeightedRandomList.empty(), SimpleWeightedRandomList.empty(), null);
    // Only the numbers travel through NBT; spawn pools and loot lists stay with the object that made them.
    public static final Codec<TrialSpawnerConfig> CODEC = CompoundTag.CODEC.xmap(TrialSpawnerConfig::fromTag, TrialSpawnerConfig::toTag);
    private static TrialSpawnerConfig fromTag(CompoundTag t) {
        // Missing keys fall to the tag getters' defaults, not DEFAULT's values as in Minecraft.
        return new TrialSpawnerConfig(t.getInt("spawn_range"), t.getFloat("total_mobs"), t.getFloat("simultaneous_mobs"), t.getFloat("total_mobs_added_per_player"),
            t.getFloat("simultaneous_mobs_added_per_player"), t.getInt("ticks_between_spawn"), SimpleWeightedRandomList.empty(), SimpleWeightedRandomList.empty(), null);
    }
    private CompoundTag toTag() {
        CompoundTag t = new CompoundTag(); t.putInt("spawn_range", spawnRange); t.putFloat("total_mobs", totalMobs); t.putFloat("simultaneous_mobs", simultaneousMobs);
        t.putFloat("total_mobs_added_per_player", totalMobsAddedPerPlayer); t.putFloat("simultaneous_mobs_added_per_player", simultaneousMobsAddedPerPlayer); t.putInt("ticks_between_spawn", ticksBetweenSpawn); return t;
    }
}
