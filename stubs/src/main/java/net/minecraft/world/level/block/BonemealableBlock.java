// Stand-in for Minecraft's BonemealableBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface BonemealableBlock {
    boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state);
    boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state);
    void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state);
}
