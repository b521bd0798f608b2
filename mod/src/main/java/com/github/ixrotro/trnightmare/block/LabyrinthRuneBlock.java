/*
 * Provides an unbreakable, lootless rune block with three state properties: THEME, LIT and SOLVED.
 * Using an unlit rune on the server lights it, schedules a fade tick FADE_TICKS ahead and reports
 * the lighting to LabyrinthPuzzles. When that tick fires, SOLVED decides the outcome: an unsolved
 * rune goes dark and LabyrinthPuzzles is told it faded, while a solved one stays lit. LIT also
 * drives the light level, 11 when lit and 0 when dark.
 */
package com.github.ixrotro.trnightmare.block;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthPuzzles;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * A labyrinth rune. Right-clicking an unlit rune lights it and notifies the labyrinth
 * puzzles; a lit rune that is not solved fades after {@link #FADE_TICKS}. It is
 * unbreakable and drops nothing.
 */
public class LabyrinthRuneBlock extends Block {

    /**
     * Allows 14 values, 0 through 13; nothing in this class reads it beyond setting the default of
     * 0.
     */
    public static final IntegerProperty THEME = IntegerProperty.create("theme", 0, 13);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /** Set once the rune's puzzle is solved; a solved rune no longer fades. */
    public static final BooleanProperty SOLVED = BooleanProperty.create("solved");

    /** A lit rune burns out after 5 minutes (6000 ticks) if it is not solved. */
    public static final int FADE_TICKS = 6000;

    public LabyrinthRuneBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(-1.0F, 3_600_000.0F) // unbreakable
                .noLootTable()
                .sound(SoundType.DEEPSLATE_BRICKS)
                .lightLevel(state -> state.getValue(LIT) ? 11 : 0));
        // The default state is unlit and unsolved, so a freshly placed rune can be lit at once.
        registerDefaultState(stateDefinition.any()
                .setValue(THEME, 0)
                .setValue(LIT, false)
                .setValue(SOLVED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property used in setValue must be added here, or the state lookup throws at
        // runtime.
        builder.add(THEME, LIT, SOLVED);
    }

    @Override
    protected void tick(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos,
                        @NotNull RandomSource random) {
        // A lit rune that has not been solved fades out.
        if (state.getValue(LIT) && !state.getValue(SOLVED)) {
            // Only LIT is cleared, so THEME and SOLVED carry over and the rune can be lit again
            // later.
            level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.0F, 1.3F);
            // The puzzles are notified after the block is already dark, so they see the faded
            // state.
            LabyrinthPuzzles.onRuneFaded(level, pos);
        }
    }

    @Override
    protected @NotNull InteractionResult useWithoutItem(@NotNull BlockState state, @NotNull Level level,
                                                        @NotNull BlockPos pos, @NotNull Player player,
                                                        @NotNull BlockHitResult hit) {
        // An already lit rune passes, so using it again neither restarts the fade timer nor
        // notifies the puzzles twice.
        if (state.getValue(LIT)) {
            return InteractionResult.PASS;
        }
        // Only the server changes the block; the client still returns success below, so the hand
        // swings.
        if (level instanceof ServerLevel server) {
            server.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);
            // The tick fires 6000 ticks later and checks SOLVED only then, so a rune marked solved
            // before that point keeps its light.
            server.scheduleTick(pos, this, FADE_TICKS);
            server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.6F, 0.8F);
            server.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.8F, 1.4F);
            // Called after the block is set lit, so the puzzle logic reads the rune as lit.
            LabyrinthPuzzles.onRuneLit(server, pos, player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
