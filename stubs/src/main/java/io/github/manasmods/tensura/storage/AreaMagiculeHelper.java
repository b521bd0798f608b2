// Stand-in for Tensura's AreaMagiculeHelper: the magicule density of each chunk (kept per level), which regenerates and can be drained.
package io.github.manasmods.tensura.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class AreaMagiculeHelper {
    public static final double DEFAULT_MAGICULE = 1000.0;
    private static final Map<Level, Map<Long, Double>> AREA = new WeakHashMap<>();

    private AreaMagiculeHelper() {}

    private static Map<Long, Double> area(Level level) { return AREA.computeIfAbsent(level, l -> new HashMap<>()); }
    private static long key(Entity entity) { return ChunkPos.asLong(entity.getBlockX() >> 4, entity.getBlockZ() >> 4); }

    public static double getMagicule(Entity entity) { return area(entity.level()).getOrDefault(key(entity), DEFAULT_MAGICULE); }

    /** Takes {@code amount} from the entity's chunk; returns whether there was enough. */
    public static boolean consumeMagicule(Entity entity, double amount) {
        double have = getMagicule(entity);
        if (have < amount) return false;
        area(entity.level()).put(key(entity), have - amount);
        return true;
    }

    /** Regeneration scales with the chunk's density relative to the default. */
    public static double getMagiculeRegenerationRate(LivingEntity entity) { return getMagicule(entity) / DEFAULT_MAGICULE; }
}
