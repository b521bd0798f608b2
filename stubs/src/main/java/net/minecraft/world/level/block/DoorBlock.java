// Stand-in for Minecraft's DoorBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    private final BlockSetType type;
    public DoorBlock(BlockSetType type, BlockBehaviour.Properties properties) { super(properties); this.type = type; registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER)); }
    /**
     * Minecraft's door has no such constructor; every door there takes a set type, while this one
     * defaults to oak.
     */
    public DoorBlock(BlockBehaviour.Properties properties) { this(BlockSetType.OAK, properties); }
    public BlockSetType type() { return type; }
    // The half next to its other half takes that half's state, so a door opens as one.
    @Override protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // When the other half is gone, the state is kept, whereas Minecraft turns the lone half
        // into air; the lower half's survival check is also missing.
        return dir == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN) && neighbor.is(this) && neighbor.getValue(HALF) != half ? neighbor.setValue(HALF, half) : state;
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(FACING, OPEN, HINGE, POWERED, HALF); }
}
