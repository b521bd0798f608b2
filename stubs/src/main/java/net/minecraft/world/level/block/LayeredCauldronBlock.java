// Stand-in for Minecraft's LayeredCauldronBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LayeredCauldronBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;
    public LayeredCauldronBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(LEVEL); }
    public static void lowerFillLevel(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        int n = state.getValue(LEVEL) - 1;
        // No block-change game event follows, unlike Minecraft; level 1 drops to a plain cauldron.
        level.setBlockAndUpdate(pos, n == 0 ? Blocks.CAULDRON.defaultBlockState() : state.setValue(LEVEL, n));
    }
}
