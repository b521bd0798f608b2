// Stand-in for Minecraft's TrapDoorBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class TrapDoorBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private final BlockSetType type;
    public TrapDoorBlock(BlockSetType type, BlockBehaviour.Properties properties) { super(properties); this.type = type; }
    /**
     * Defaults the set type to oak, whereas Minecraft's TrapDoorBlock always requires one.
     */
    public TrapDoorBlock(BlockBehaviour.Properties properties) { this(BlockSetType.OAK, properties); }
    public BlockSetType type() { return type; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(OPEN, HALF, POWERED, WATERLOGGED); }
}
