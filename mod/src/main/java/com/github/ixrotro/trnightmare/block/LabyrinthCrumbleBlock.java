/*
 * A player stepping on a solid tile turns it to cracking and schedules a tick after the configured
 * crumble delay. That tick turns the tile to fallen and schedules a restore tick. A fallen tile
 * has no shape, renders nothing and lets skylight through, so entities drop through it. The
 * restore tick waits in steps of 20 ticks while any living entity occupies the block's space, then
 * makes the tile solid again. STAGE is the only state the timing reads; THEME is only carried in
 * the block state.
 */
package com.github.ixrotro.trnightmare.block;

import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * Fragile floor tile: solid → cracking (delay) → fallen (hole) → restores solid.
 */
public class LabyrinthCrumbleBlock extends Block {

    /**
     * Uses the same property object as LabyrinthRuneBlock, so both blocks share the same theme
     * values.
     */
    public static final IntegerProperty THEME = LabyrinthRuneBlock.THEME;
    /** 0 = solid, 1 = cracking (crumbles after a delay), 2 = fallen (hole) */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 2);

    /**
     * These constants are the three values of STAGE and must stay within its 0 to 2 range.
     */
    public static final int SOLID = 0;
    public static final int CRACKING = 1;
    public static final int FALLEN = 2;

    public LabyrinthCrumbleBlock() {
        // The tile cannot be mined, drops nothing and never allows mob spawns on it.
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.DEEPSLATE)
                .strength(-1.0F, 3600000.0F)
                .noLootTable()
                .noOcclusion()
                .sound(SoundType.DEEPSLATE_BRICKS)
                .isValidSpawn((s, level, p, e) -> false));
        // New tiles start with theme 0 and stage solid.
        registerDefaultState(stateDefinition.any()
                .setValue(THEME, 0)
                .setValue(STAGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(THEME, STAGE);
    }

    @Override
    protected @NotNull RenderShape getRenderShape(BlockState state) {
        // A fallen tile renders nothing, which makes the hole look empty.
        return state.getValue(STAGE) == FALLEN ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected @NotNull VoxelShape getShape(BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos,
                                           @NotNull CollisionContext context) {
        // Fallen tiles have an empty shape, so they cannot be targeted or outlined.
        return state.getValue(STAGE) == FALLEN ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected @NotNull VoxelShape getCollisionShape(BlockState state, @NotNull BlockGetter level,
                                                    @NotNull BlockPos pos, @NotNull CollisionContext context) {
        // An empty collision shape is what makes entities fall through a fallen tile.
        return state.getValue(STAGE) == FALLEN ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected boolean propagatesSkylightDown(@NotNull BlockState state, @NotNull BlockGetter level,
                                             @NotNull BlockPos pos) {
        // A fallen tile lets skylight pass down, as air would.
        return state.getValue(STAGE) == FALLEN;
    }

    @Override
    public void stepOn(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull Entity entity) {
        // Only server-side steps on a solid tile by a non-spectator player start the crumble.
        // Steps on a tile that is already cracking do not reschedule it, and other entities never
        // trigger it.
        if (level instanceof ServerLevel serverLevel
                && state.getValue(STAGE) == SOLID
                && entity instanceof Player player
                && !player.isSpectator()) {
            serverLevel.setBlock(pos, state.setValue(STAGE, CRACKING), Block.UPDATE_CLIENTS);
            // Math.max keeps the delay at least 1 tick, so a configured 0 still waits one tick.
            serverLevel.scheduleTick(pos, this, Math.max(1, LabyrinthConfig.get().crumbleDelayTicks));
            serverLevel.playSound(null, pos, SoundEvents.DRIPSTONE_BLOCK_BREAK, SoundSource.BLOCKS, 1.0F, 0.6F);
        }
        super.stepOn(level, pos, state, entity);
    }

    @Override
    protected void tick(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos,
                        @NotNull RandomSource random) {
        int stage = state.getValue(STAGE);
        if (stage == CRACKING) {
            // Plays the vanilla block-break effect using the solid state's id, so the debris looks
            // like the intact tile.
            level.levelEvent(2001, pos, Block.getId(state.setValue(STAGE, SOLID)));
            level.setBlock(pos, state.setValue(STAGE, FALLEN), Block.UPDATE_CLIENTS);
            level.playSound(null, pos, SoundEvents.DEEPSLATE_BRICKS_BREAK, SoundSource.BLOCKS, 1.2F, 0.7F);
            // The restore delay is at least 20 ticks; for example, a configured 5 becomes 20.
            level.scheduleTick(pos, this, Math.max(20, LabyrinthConfig.get().crumbleRestoreTicks));
        } else if (stage == FALLEN) {
            // AABB(pos) covers the whole block cell. Any living entity inside it postpones the
            // restore by 20 ticks, so the tile never turns solid inside someone.
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()) {
                level.scheduleTick(pos, this, 20);
                return;
            }
            // A tick that finds the tile already solid falls through both branches and does
            // nothing.
            level.setBlock(pos, state.setValue(STAGE, SOLID), Block.UPDATE_CLIENTS);
            level.playSound(null, pos, SoundEvents.DEEPSLATE_BRICKS_PLACE, SoundSource.BLOCKS, 0.8F, 0.8F);
        }
    }
}
