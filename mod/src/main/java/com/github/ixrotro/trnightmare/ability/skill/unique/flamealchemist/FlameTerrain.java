/*
 * Lights temporary fire on terrain and later puts the original blocks back, with the per-level
 * FlameFireData holding each flame's position, original state and expiry time. A Batch shares one
 * expiry time, one placement budget and one per-chunk permission cache across all ignitions of a
 * single use. Each ignite either pushes an already recorded flame's expiry forward or records the
 * original block before swapping in the flame. tick restores expired flames in loaded chunks with
 * an occasional sound, while restoreLoaded restores every loaded flame at once, silently and
 * regardless of expiry.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.TransmutationData;
import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Places and restores Flame Alchemist fire. A player gathers one {@link Batch} for the whole ignition;
 * {@link Batch#ignite(Vec3, int, int)} lights one block (through the claim checks cached per chunk) and
 * extends an existing flame rather than adding a duplicate.
 */
public final class FlameTerrain {
    private FlameTerrain() {}

    /** Block-update flags: 2 notify clients so the fire renders, 16 suppress neighbour/shape updates. */
    public static final int FLAGS = 2 | 16;

    /** Open state that may hold a flame: air, or replaceable blocks without block entity, fluid, double plant or liquid block. */
    public static boolean free(BlockState s) {
        if (s.isAir()) return true;
        return s.canBeReplaced() && !s.hasBlockEntity() && s.getFluidState().isEmpty() && !(s.getBlock() instanceof DoublePlantBlock) && !(s.getBlock() instanceof LiquidBlock);
    }

    /** Land/claim checks for a placement space (NOT the foundation); fires BlockEvent.BreakEvent for claim mods. */
    public static boolean chunkAllowed(ServerLevel level, BlockPos at, ServerPlayer src) {
        // The mob-griefing rule blocks placement only when the config asks for it to be respected.
        if (FlameAlchemistConfig.get().respectMobGriefing && !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return false;
        }
        // The nation is looked up by the chunk containing the space; a space in any nation the
        // player is not friendly with is refused.
        Nation nation = NationService.data(level.getServer()).nationAt(level.dimension(), ChunkPos.asLong(at));
        if (nation != null && !NationSiege.friendly(nation, src)) {
            return false;
        }
        if (!FtbChunksCompat.mayEdit(level, at, src.getUUID())) {
            return false;
        }
        if (src.blockActionRestricted(level, at, src.gameMode.getGameModeForPlayer())) {
            return false;
        }
        // The break event carries the block currently in the space, so other listeners can cancel
        // placement as they would a break.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, at, level.getBlockState(at), src);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /** Restores one flame to its stored original, optionally with an extinguish sound. */
    public static void restore(ServerLevel level, FlameFireData.Flame f, boolean fx) {
        // The record is dropped before the block is checked, so a flame whose space now holds
        // something else is forgotten rather than overwriting that block.
        FlameFireData.get(level).remove(f);
        BlockState current = level.getBlockState(f.pos());
        // The original is put back only over the flame, air or flowing liquid, so a source block
        // or any other placed block is left alone.
        if (!(current.is(NightmareBlocks.ALCHEMIC_FLAME.get()) || current.isAir() || (current.getBlock() instanceof LiquidBlock && !current.getFluidState().isSource()))) {
            return;
        }
        level.setBlock(f.pos(), f.original(), FLAGS);
        // About one restore in six plays the sound, at volume 0.25 and pitch between 1.6 and 1.9.
        if (fx && level.random.nextInt(6) == 0) {
            level.playSound(null, f.pos(), SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.25F, 1.6F + level.random.nextFloat() * 0.3F);
        }
    }

    public static void tick(ServerLevel level) {
        FlameFireData data = FlameFireData.get(level);
        if (data.isEmpty()) return;
        long now = level.getGameTime();
        for (FlameFireData.Flame flame : data.all()) {
            // Flames in unloaded chunks stay recorded until a later tick finds them loaded and
            // expired.
            if (flame.expire() <= now && level.isLoaded(flame.pos())) {
                restore(level, flame, true);
            }
        }
    }

    /**
     * Restores all loaded flames immediately and without sound, whether or not they have expired;
     * flames in unloaded chunks stay recorded.
     */
    public static void restoreLoaded(ServerLevel level) {
        FlameFireData data = FlameFireData.get(level);
        for (FlameFireData.Flame flame : data.all()) {
            if (level.isLoaded(flame.pos())) {
                restore(level, flame, false);
            }
        }
    }

    public static final class Batch {
        private final ServerLevel level;
        private final ServerPlayer player;
        private final long expire;
        /**
         * Chunk key mapped to the result of chunkAllowed, so the claim checks and break event run
         * once per chunk per batch.
         */
        private final Map<Long, Boolean> chunks = new HashMap<>();
        private int placed;
        private final int budget;

        public Batch(ServerLevel level, ServerPlayer player, int durationTicks, int budget) {
            this.level = level;
            this.player = player;
            // Expiry is at least one tick away: a duration of 0 at game time 100 gives 101.
            this.expire = level.getGameTime() + Math.max(1, durationTicks);
            // A budget of zero or less means no limit on placements.
            this.budget = budget <= 0 ? Integer.MAX_VALUE : budget;
        }

        public int placed() { return placed; }

        public boolean full() { return placed >= budget; }

        public boolean ignite(Vec3 at, int step, int fall) {
            return ignite(BlockPos.containing(at), step, fall);
        }

        /** Ignites the first valid space within a small step-up / fall-down column; true once that space is a flame. */
        public boolean ignite(BlockPos around, int step, int fall) {
            if (full() || !FlameAlchemistConfig.get().terrainFire) {
                return false;
            }
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            // Scans from step blocks above down to fall blocks below and stops at the first usable
            // space; with step 1 and fall 2 it tries y+1, y, y-1, y-2.
            for (int y = step; y >= -fall; y--) {
                mp.set(around.getX(), around.getY() + y, around.getZ());
                if (!level.isInWorldBounds(mp) || !level.isLoaded(mp)) continue;
                BlockState state = level.getBlockState(mp);
                FlameFireData data = FlameFireData.get(level);
                FlameFireData.Flame exist = data.at(mp);
                // Extending a recorded flame returns true but does not count toward the budget.
                if (exist != null && state.is(NightmareBlocks.ALCHEMIC_FLAME.get())) {
                    data.extend(exist, expire);
                    return true;
                }
                if (!free(state)) continue;
                BlockPos below = mp.below();
                // A flame needs a block below whose top face is sturdy.
                if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;
                // A refused space ends the whole search instead of trying lower spaces.
                if (!allowed(mp)) return false;
                // The original state is recorded before the flame replaces it, so restore can
                // bring it back.
                data.add(mp, state, expire);
                level.setBlock(mp, NightmareBlocks.ALCHEMIC_FLAME.get().defaultBlockState(), FLAGS);
                placed++;
                return true;
            }
            return false;
        }

        private boolean allowed(BlockPos space) {
            // Spaces claimed in TransmutationData are refused on every call; this check is not
            // cached.
            if (TransmutationData.get(level).claimed(space)) return false;
            long key = ChunkPos.asLong(space);
            Boolean cached = chunks.get(key);
            if (cached == null) {
                cached = FlameTerrain.chunkAllowed(level, space, player);
                chunks.put(key, cached);
            }
            // mayInteract is checked for each space; only the chunk result is cached.
            return cached && player.mayInteract(level, space);
        }
    }
}
