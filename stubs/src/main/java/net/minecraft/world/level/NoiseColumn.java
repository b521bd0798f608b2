// Stand-in for Minecraft's NoiseColumn: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

public final class NoiseColumn {
    private final int minY; private final BlockState[] column;
    public NoiseColumn(int minY, BlockState[] column) { this.minY = minY; this.column = column; }
    public BlockState getBlock(int y) { int i = y - minY; return i >= 0 && i < column.length ? column[i] : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
}
