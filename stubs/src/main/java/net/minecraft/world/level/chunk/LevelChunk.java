// Stand-in for Minecraft's LevelChunk: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }
    public Level getLevel() { return level; }
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    /**
     * The creation type is ignored; Minecraft may create a missing block entity here.
     */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType type) { return level.getBlockEntity(pos); }
    /**
     * Always returns the old state; Minecraft returns null when the state is unchanged.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) { BlockState old = level.getBlockState(pos); level.setBlock(pos, state, 3); return old; }
    public int getHeight() { return level.getHeight(); }
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) { return level.getHeight(type, chunkPos.getBlockX(x & 15), chunkPos.getBlockZ(z & 15)) - 1; }
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    /**
     * Builds a new map on each call; Minecraft returns the chunk's own map.
     */
    public java.util.Map<BlockPos, BlockEntity> getBlockEntities() {
        java.util.Map<BlockPos, BlockEntity> m = new java.util.HashMap<>();
        for (BlockEntity be : level.blockEntities()) if (new ChunkPos(be.getBlockPos()).equals(chunkPos)) m.put(be.getBlockPos(), be);
        return m;
    }
    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
}
