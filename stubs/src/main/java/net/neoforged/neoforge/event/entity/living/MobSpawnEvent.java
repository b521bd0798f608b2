// Stand-in for NeoForge's MobSpawnEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;

/**
 * Concrete here, so it can be built directly; NeoForge's MobSpawnEvent is abstract and only its
 * subclasses are posted.
 */
public class MobSpawnEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    @Override public Mob getEntity() { return (Mob) super.getEntity(); }
    private final net.minecraft.world.level.ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;
    public MobSpawnEvent(Mob mob, net.minecraft.world.level.ServerLevelAccessor level, double x, double y, double z) { super(mob); this.level = level; this.x = x; this.y = y; this.z = z; }
    public net.minecraft.world.level.ServerLevelAccessor getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public enum Result { SUCCEED, DEFAULT, FAIL }

    public static class PositionCheck extends MobSpawnEvent {
        private final net.minecraft.world.entity.MobSpawnType spawnType;
        private final net.minecraft.world.level.BaseSpawner spawner;
        private Result result;
        public PositionCheck(Mob mob, net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.entity.MobSpawnType type, net.minecraft.world.level.BaseSpawner spawner) { super(mob, level, mob.getX(), mob.getY(), mob.getZ()); this.spawnType = type; this.spawner = spawner; this.result = Result.DEFAULT; }
        public net.minecraft.world.entity.MobSpawnType getSpawnType() { return spawnType; }
        public net.minecraft.world.level.BaseSpawner getSpawner() { return spawner; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }
    }

    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final net.minecraft.world.level.ServerLevelAccessor level;
        private final net.minecraft.world.entity.MobSpawnType spawnType;
        private final BlockPos pos;
        private final net.minecraft.util.RandomSource random;
        private final boolean defaultResult;
        private Result result;
        public SpawnPlacementCheck(EntityType<?> type, net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.entity.MobSpawnType spawnType, BlockPos pos, net.minecraft.util.RandomSource random, boolean defaultResult) { this.entityType = type; this.level = level; this.spawnType = spawnType; this.pos = pos; this.random = random; this.defaultResult = defaultResult; this.result = Result.DEFAULT; }
        public EntityType<?> getEntityType() { return entityType; }
        public net.minecraft.world.level.ServerLevelAccessor getLevel() { return level; }
        public net.minecraft.world.entity.MobSpawnType getSpawnType() { return spawnType; }
        public BlockPos getPos() { return pos; }
        public net.minecraft.util.RandomSource getRandom() { return random; }
        public boolean getDefaultResult() { return defaultResult; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }
        public boolean getPlacementCheckResult() { return result == Result.SUCCEED || (result == Result.DEFAULT && defaultResult); }
    }
}
