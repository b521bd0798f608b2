// Stand-in for Minecraft's MobSpawnSettings: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);
    public static class SpawnerData {
        public final EntityType<?> type; public final int minCount, maxCount; private final int weight;
        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) { this.type = type; this.weight = weight; this.minCount = minCount; this.maxCount = maxCount; }
        /**
         * Returns an int here, where the game's SpawnerData returns a Weight.
         */
        public int getWeight() { return weight; }
    }
    public record MobSpawnCost(double energyBudget, double charge) {}
}
