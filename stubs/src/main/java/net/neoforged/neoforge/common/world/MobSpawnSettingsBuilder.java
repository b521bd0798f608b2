// Stand-in for NeoForge's MobSpawnSettingsBuilder: the spawn lists of a biome while modifiers change them.
package net.neoforged.neoforge.common.world;

import java.util.*;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class MobSpawnSettingsBuilder {
    private final Map<MobCategory, List<MobSpawnSettings.SpawnerData>> spawns = new EnumMap<>(MobCategory.class);
    /**
     * Costs are only stored; nothing here reads them back, whereas NeoForge's builder builds them
     * into the biome's spawn settings.
     */
    private final Map<EntityType<?>, MobSpawnSettings.MobSpawnCost> costs = new LinkedHashMap<>();

    public MobSpawnSettingsBuilder addSpawn(MobCategory category, MobSpawnSettings.SpawnerData data) {
        spawns.computeIfAbsent(category, c -> new ArrayList<>()).add(data); return this;
    }
    public List<MobSpawnSettings.SpawnerData> getSpawner(MobCategory category) { return spawns.computeIfAbsent(category, c -> new ArrayList<>()); }
    public MobSpawnSettingsBuilder addMobCharge(EntityType<?> type, double charge, double energyBudget) {
        costs.put(type, new MobSpawnSettings.MobSpawnCost(energyBudget, charge)); return this;
    }
}
