// Stand-in for Minecraft's ChorusFlowerBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ChorusFlowerBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_5;
    public ChorusFlowerBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(AGE); }
    /**
     * Ignores random and builds a straight column of size plants topped by an age-5 flower, unlike
     * the game's random branching growth.
     */
    public static void generatePlant(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random, int size) {
        for (int i = 0; i < size; i++) level.setBlock(pos.above(i), Blocks.CHORUS_PLANT.defaultBlockState(), 2);
        level.setBlock(pos.above(size), Blocks.CHORUS_FLOWER.defaultBlockState().setValue(AGE, 5), 2);
    }
}
