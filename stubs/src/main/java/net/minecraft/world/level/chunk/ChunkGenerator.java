// Stand-in for Minecraft's ChunkGenerator: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final net.minecraft.world.level.biome.BiomeSource biomeSource;
    protected ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource) { this.biomeSource = biomeSource; }
    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() { return biomeSource; }
    /**
     * Fixed at 63 and 384 in this stub; in Minecraft each generator supplies its own sea level and
     * depth.
     */
    public int getSeaLevel() { return 63; }
    public int getGenDepth() { return 384; }
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);
    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return getBaseHeight(x, z, type, level, random); }
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return getBaseHeight(x, z, type, level, random) - 1; }
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);
}
