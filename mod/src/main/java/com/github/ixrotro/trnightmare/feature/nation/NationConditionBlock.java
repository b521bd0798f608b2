/*
 * Each block instance is built for one fixed Kind, which decides three things: which block entity
 * it gets, whether using it does anything, and how it counts for the nation. Placement stores a
 * horizontal FACING that points back toward the player who placed it. On a bare-hand use, only
 * interactive kinds respond, and they hand the server-side work to NationHalls.use with the
 * block's position and kind.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A nation building block: a hall (shrine, academy, guild hall, ...) that counts toward the nation's
 * conditions and opens its panel when used, or a defense (ballista, walls, ...) run by a
 * {@link DefenseBlockEntity}. It faces the way it was placed.
 */
public class NationConditionBlock extends Block implements EntityBlock {
    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions can be
     * stored.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** What the block is; {@code id} is its registry path, {@code key} the name saved in nation data. */
    public enum Kind {
        /**
         * Arguments are registry path, defense flag and interactive flag; no constant sets both
         * flags.
         */
        SHRINE("shrine", false, true), TRAINING_DUMMY("training_dummy", false, false), BRAZIER("watchtower_brazier", false, false),
        KILN("forge_kiln", false, false), WELL("village_well", false, false), ACADEMY("academy_lectern", false, true),
        LIBRARY_SHELF("library_shelf", false, true), DOJO("dojo_mat", false, true), EMBASSY("embassy_banner", false, true),
        GUILD_HALL("guild_hall", false, true), WARD_PYLON("ward_pylon", false, false), WAR_BANNER("war_banner", false, false),
        BALLISTA("ballista_turret", true, false), ARCANE_CANNON("arcane_cannon", true, false),
        SPIRIT_LANTERN("spirit_lantern", true, false), WARHORN("warhorn", true, false), PALISADE("spike_palisade", true, false),
        CALTROPS("caltrops", true, false), PORTCULLIS("gatehouse_portcullis", true, false), MORTAR("counter_mortar", true, false),
        DISRUPTOR("mana_disruptor", true, false);

        private final String id;
        private final boolean defense, interactive;

        Kind(String id, boolean defense, boolean interactive) {
            this.id = id;
            this.defense = defense;
            this.interactive = interactive;
        }

        public String id() {
            return id;
        }

        /**
         * Built from the constant name, not from id, so BRAZIER saves as "brazier" while its id is
         * "watchtower_brazier"; renaming a constant changes the saved key.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Counted among the nation's raid defenses. */
        public boolean defense() {
            return defense;
        }

        /** Opens a hall panel when used. */
        public boolean interactive() {
            return interactive;
        }

        /** Run by a {@link DefenseBlockEntity} (walls and caltrops keep the plain nation block entity). */
        boolean turret() {
            // Of the nine defense kinds, seven are turrets; PALISADE and CALTROPS are the two
            // excluded.
            return defense && this != PALISADE && this != CALTROPS;
        }
    }

    private final Kind kind;

    public NationConditionBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // NORTH is the facing whenever a state does not come from getStateForPlacement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent constructor calls this before kind is assigned, so it must not depend on
        // kind; without FACING here, the setValue in the constructor would fail.
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the player's view, so a player looking north places a block facing south,
        // toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // This check comes first because WARD_PYLON is not a defense kind and would otherwise fall
        // through to NationBlockEntity.
        if (kind == Kind.WARD_PYLON) return new WardPylonBlockEntity(pos, state);
        return kind.turret() ? new DefenseBlockEntity(pos, state) : new NationBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS lets the game go on handling the click normally for non-panel kinds.
        if (!kind.interactive()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            NationHalls.use(serverPlayer, serverLevel, pos, kind);
        }
        // Both sides report success, so the client swings the hand even though the panel work runs
        // only on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
