// Stand-in for Minecraft's BaseSpawner: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public class BaseSpawner {
    private SpawnData nextSpawnData = new SpawnData(); private EntityType<?> entityType;
    public void setEntityId(EntityType<?> type, Level level, RandomSource random, BlockPos pos) { entityType = type; }
    public EntityType<?> getEntityType() { return entityType; }
}
