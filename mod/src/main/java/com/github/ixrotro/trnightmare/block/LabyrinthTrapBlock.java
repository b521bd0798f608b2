package com.github.ixrotro.trnightmare.block;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthArenas;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthTraps;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.NotNull;

/**
 * One kind of trap studded through the labyrinth. Purely STATE-driven: which kind, and whether it
 * is armed. On the server, a survival player stepping on an armed trap springs its kind's effect
 * and the trap goes dormant for a while, then re-arms.
 */
public class LabyrinthTrapBlock extends Block {

    public static final IntegerProperty THEME = LabyrinthRuneBlock.THEME;
    /** Whether this floor cell is one of the pattern's tiles. */
    public static final BooleanProperty TILE = BooleanProperty.create("tile");
    /** Which trap kind this is (see LabyrinthTraps); kind 11 is the arena trigger. */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 11);
    /** Whether the trap is ready to spring (false = briefly dormant after firing). */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    /**
     * 80 ticks at 20 ticks per second is about 4 s before the block re-arms itself.
     */
    private static final int REARM = 80; // ~4s dormant after springing

    public LabyrinthTrapBlock() {
        super(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                .strength(-1.0f, 3600000.0f).noLootTable().sound(SoundType.DEEPSLATE_TILES));
        registerDefaultState(stateDefinition.any().setValue(THEME, 0).setValue(TILE, false)
                .setValue(KIND, 0).setValue(ARMED, true));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(THEME, TILE, KIND, ARMED);
    }

    @Override
    public void stepOn(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull Entity entity) {
        // Only the server reacts, and only while armed. A disarmed trap ignores steps until its
        // tick re-arms it.
        if (level instanceof ServerLevel server && state.getValue(ARMED)) {
            // A mount counts: if a non-player entity steps on the trap, its first player passenger
            // is the victim.
            Player player = entity instanceof Player p ? p
                    : entity.getPassengers().stream().filter(Player.class::isInstance).map(Player.class::cast).findFirst().orElse(null);
            // Creative and spectator players never set traps off.
            if (player != null && !player.isCreative() && !player.isSpectator()) {
                // Kind 11 is the ARENA trigger; it does not disarm.
                if (state.getValue(KIND) == 11) { LabyrinthArenas.trigger(server, pos, player); }
                // Other kinds spring unless the player is still on trap cooldown.
                else if (!LabyrinthTraps.onCooldown(server, player)) {
                    // Disarm and schedule the re-arm before springing, so the block is already
                    // dormant while the effect runs. Flag 2 sends the change to clients without
                    // neighbour updates.
                    server.setBlock(pos, state.setValue(ARMED, false), 2);
                    server.scheduleTick(pos, this, REARM);
                    LabyrinthTraps.spring(server, pos, state.getValue(KIND), player);
                }
            }
        }
        // Always runs, armed or not, so the normal step behaviour is kept.
        super.stepOn(level, pos, state, entity);
    }

    @Override
    protected void tick(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        // Only flips back when dormant, so a stray tick on an armed trap writes nothing.
        if (!state.getValue(ARMED)) level.setBlock(pos, state.setValue(ARMED, true), 2);
    }
}
