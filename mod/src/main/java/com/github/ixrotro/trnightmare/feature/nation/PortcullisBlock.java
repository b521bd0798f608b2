package com.github.ixrotro.trnightmare.feature.nation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * Castle-style gate — a {@link NationConditionBlock} that is solid while closed and walkable while
 * open. When open, only the raised bars along the top are outlined, the collision shape is empty
 * and mobs may path through it.
 */
public class PortcullisBlock extends NationConditionBlock {

    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** Outline of the raised bars, along the top of the block. */
    private static final VoxelShape RAISED_Z = Block.box(0, 13, 6, 16, 16, 10);
    /**
     * Boxes are in pixels: full width along the gate, 4 thick (6 to 10) and only the top 3 (13 to
     * 16).
     */
    private static final VoxelShape RAISED_X = Block.box(6, 13, 0, 10, 16, 16);

    public PortcullisBlock(BlockBehaviour.Properties properties) {
        super(Kind.PORTCULLIS, properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both must be listed because the constructor sets both; setting an unregistered property
        // throws.
        builder.add(FACING, OPEN);
    }

    @Override
    protected @NotNull VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.getValue(OPEN)) {
            // Facing east or west puts the gate along Z, so the bars run along Z too.
            return state.getValue(FACING).getAxis() == Direction.Axis.X ? RAISED_X : RAISED_Z;
        }
        return super.getShape(state, level, pos, context);
    }

    @Override
    protected @NotNull VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Closed collision reuses the parent's outline shape, not its collision shape.
        return state.getValue(OPEN) ? Shapes.empty() : super.getShape(state, level, pos, context);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Same answer for land, water and air pathing; only the open state matters.
        return state.getValue(OPEN);
    }
}
