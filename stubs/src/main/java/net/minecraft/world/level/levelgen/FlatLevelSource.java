// Stand-in for Minecraft's FlatLevelSource: a flat generator, one block state a layer from the level's lowest y up; a
// level made from its stem has those layers as its ground.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;
    public FlatLevelSource(List<BlockState> layers) { super(null); this.layers = List.copyOf(layers); }
    public List<BlockState> getLayers() { return layers; }
    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int i = layers.size() - 1; i >= 0; i--) if (type.isOpaque().test(layers.get(i))) return level.getMinBuildHeight() + i + 1;
        return level.getMinBuildHeight();
    }
    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) column[i] = i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }
}
