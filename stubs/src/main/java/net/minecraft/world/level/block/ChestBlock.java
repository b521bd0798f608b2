// Stand-in for Minecraft's ChestBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(FACING, TYPE, WATERLOGGED); }
    @Override public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) { return new net.minecraft.world.level.block.entity.ChestBlockEntity(pos, state); }
    public static Direction getConnectedDirection(BlockState state) { Direction d = state.getValue(FACING); return state.getValue(TYPE) == ChestType.LEFT ? d.getClockWise() : d.getCounterClockWise(); }
    /**
     * Returns just the block entity at pos and ignores ignoreBlocked, where the game joins a
     * double chest's halves and gives null when blocked.
     */
    public static net.minecraft.world.Container getContainer(ChestBlock block, BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, boolean ignoreBlocked) {
        return level.getBlockEntity(pos) instanceof net.minecraft.world.Container c ? c : null;
    }
}
