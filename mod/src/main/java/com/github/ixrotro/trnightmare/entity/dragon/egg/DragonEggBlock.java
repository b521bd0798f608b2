/*
 * Defines an egg block with a small fixed hitbox and a waterlogged state, backed by
 * DragonEggBlockEntity. Placement by a player records that player as owner on the block entity.
 * Right-clicking asks the block entity to describe itself, and a server-only ticker forwards each
 * tick to DragonEggBlockEntity.serverTick. The look value is fixed for each block instance at
 * construction.
 */
package com.github.ixrotro.trnightmare.entity.dragon.egg;

import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A wild dragon egg of one dragon type ({@link #look}); one block per type is registered by WildDragonRegistration. The block entity gathers warmth while the surroundings suit the type and hatches a dragon for the owner (the placer). It can be waterlogged, as eggs in water nests are.
 */
public class DragonEggBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Sizes are in pixels. The box is 10 wide on x and z (3 to 13) and 14 tall (0 to 14), centred
     * on the block.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 14, 13);
    /** Dragon type of the egg (MonsterCodex type index). */
    private final int look;

    public DragonEggBlock(int look, BlockBehaviour.Properties properties) {
        super(properties);
        this.look = look;
        // The default state is dry; getStateForPlacement decides the real value.
        this.registerDefaultState(this.stateDefinition.any().setValue(WATERLOGGED, false));
    }

    public int look() {
        return look;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATERLOGGED);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Compares the fluid type, so only a water source waterlogs the egg. Flowing water has a
        // different type and leaves it dry.
        boolean water = context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER;
        return this.defaultBlockState().setValue(WATERLOGGED, water);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged egg reports a still water source, so the block's position holds water.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Schedules a water tick on each neighbour change so the held water can spread into space
        // that opens up next to the egg.
        if (state.getValue(WATERLOGGED)) level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The default collision shape is taken from getShape, so this box serves for both outline
        // and collision.
        return SHAPE;
    }

    /** The placer becomes the owner of the egg. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only players become owners; eggs placed by other entities get none here. The pattern
        // match also skips a missing or different block entity.
        if (!level.isClientSide() && placer instanceof Player && level.getBlockEntity(pos) instanceof DragonEggBlockEntity egg) {
            egg.setOwner(placer.getUUID());
        }
    }

    /** Right-clicking the egg reads its state to the player. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The description is built on the server only. sidedSuccess returns success on the client
        // and consume on the server.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DragonEggBlockEntity egg) {
            egg.describe(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DragonEggBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client, and none for any block entity type other than the
        // registered egg type, so the cast below only receives eggs.
        if (level.isClientSide() || type != WildDragonRegistration.DRAGON_EGG_ENTITY.get()) return null;
        return (lvl, pos, st, be) -> DragonEggBlockEntity.serverTick(lvl, pos, st, (DragonEggBlockEntity) be);
    }
}
