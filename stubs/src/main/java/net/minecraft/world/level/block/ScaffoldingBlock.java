// Stand-in for Minecraft's ScaffoldingBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ScaffoldingBlock extends Block {
    public static final IntegerProperty DISTANCE = BlockStateProperties.STABILITY_DISTANCE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final BooleanProperty BOTTOM = BlockStateProperties.BOTTOM;
    public ScaffoldingBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(DISTANCE, WATERLOGGED, BOTTOM); }
    public static int getDistance(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        if (below.is(Blocks.SCAFFOLDING)) return below.getValue(DISTANCE);
        // Only the block below counts, while Minecraft also uses side scaffolding plus one, giving
        // 3 beside a 2 where this gives 7.
        return below.isFaceSturdy(level, pos.below(), Direction.UP) ? 0 : 7;
    }
}
