// Stand-in for Minecraft's SpawnerBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner();
    /**
     * Passes a null type, unlike Minecraft's BlockEntityType.MOB_SPAWNER.
     */
    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }
    public BaseSpawner getSpawner() { return spawner; }
    public void setEntityId(EntityType<?> type, RandomSource random) { spawner.setEntityId(type, level, random, worldPosition); setChanged(); }
}
