// Stand-in for Minecraft's FrostedIceBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Extends Block, whereas Minecraft's frosted ice extends IceBlock, and it never melts by itself.
 */
public class FrostedIceBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    public FrostedIceBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(AGE); }
    public static BlockState meltsInto() { return Blocks.WATER.defaultBlockState(); }
}
