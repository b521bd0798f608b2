// Stand-in for Minecraft's LevelReader: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Leaves biome, height, light and collision lookups to the implementing class.
 */
public interface LevelReader extends BlockGetter {
    boolean isClientSide();
    int getSeaLevel();
    DimensionType dimensionType();
    RegistryAccess registryAccess();
    Holder<Biome> getBiome(BlockPos pos);
    int getHeight(Heightmap.Types type, int x, int z);
    int getSkyDarken();
    int getBrightness(LightLayer layer, BlockPos pos);
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    boolean noCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box);
    default boolean noCollision(net.minecraft.world.phys.AABB box) { return noCollision(null, box); }
    default boolean noCollision(net.minecraft.world.entity.Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default boolean canSeeSky(BlockPos pos) { return getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY(); }
    default int getRawBrightness(BlockPos pos, int darken) { return Math.max(getBrightness(LightLayer.SKY, pos) - darken, getBrightness(LightLayer.BLOCK, pos)); }
    default int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, getSkyDarken()); }
    /**
     * Every chunk counts as loaded in this stub, whereas Minecraft checks the chunk source, so
     * guarded code always runs.
     */
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default boolean hasChunkAt(int x, int z) { return true; }
    default boolean hasChunksAt(BlockPos a, BlockPos b) { return true; }
    default boolean hasChunksAt(int x1, int y1, int z1, int x2, int y2, int z2) { return true; }
    default boolean hasChunksAt(int x1, int z1, int x2, int z2) { return true; }
    default boolean isLoaded(BlockPos pos) { return true; }
}
