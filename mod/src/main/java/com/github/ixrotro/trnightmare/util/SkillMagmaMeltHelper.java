package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.tensura.data.TensuraBlockTags;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared melt rules: what a magma melt pass may smelt vs skip.
 *
 * <p>Targets are blocks in {@link TensuraBlockTags#EARTH_SKILL_BREAKABLE} or
 * {@link TensuraBlockTags#SKILL_SMELT_EASY}. Skipped are blocks in
 * {@link TensuraBlockTags#MAGIC_EXPLOSION_IMMUNE}, anything holding a fluid, and any
 * block harder to blast than cobblestone.
 */
public final class SkillMagmaMeltHelper {

    /** Cobblestone's blast resistance: melt only blocks no harder to blast than this. */
    public static final float MAX_MELT_BLAST_RESISTANCE = Blocks.COBBLESTONE.defaultBlockState().getBlock().getExplosionResistance();

    private SkillMagmaMeltHelper() {
    }

    /** @see #canMelt(BlockGetter, BlockPos, BlockState) */
    public static boolean canMelt(BlockState state) {
        // The three-argument form never reads level or pos, so passing null here is harmless.
        return canMelt(null, BlockPos.ZERO, state);
    }

    /**
     * True when a melt pass may smelt {@code state}. Checked in order:
     * <ol>
     *     <li>air / lava → false</li>
     *     <li>magma block → true (advances toward lava)</li>
     *     <li>{@code MAGIC_EXPLOSION_IMMUNE} → false</li>
     *     <li>blast resistance above {@link #MAX_MELT_BLAST_RESISTANCE} → false</li>
     *     <li>{@code EARTH_SKILL_BREAKABLE} without fluid → true</li>
     *     <li>{@code SKILL_SMELT_EASY} without fluid → true</li>
     *     <li>everything else → false</li>
     * </ol>
     */
    public static boolean canMelt(BlockGetter level, BlockPos pos, BlockState state) {
        // Checked first so that existing lava and empty space are never turned back into magma.
        if (state.isAir() || state.is(Blocks.LAVA)) {
            return false;
        }
        // Magma passes before the immunity and resistance checks, so a magma block always advances
        // to lava.
        if (state.is(Blocks.MAGMA_BLOCK)) {
            return true;
        }
        if (state.is(TensuraBlockTags.MAGIC_EXPLOSION_IMMUNE)) {
            return false;
        }
        // This check runs before the tag checks, so a tagged block that is harder to blast than
        // cobblestone is still skipped.
        if (state.getBlock().getExplosionResistance() > MAX_MELT_BLAST_RESISTANCE) {
            return false;
        }
        if (state.is(TensuraBlockTags.EARTH_SKILL_BREAKABLE)) {
            // Blocks holding a fluid (for example waterlogged ones) are rejected here and never
            // reach the SKILL_SMELT_EASY check.
            return state.getFluidState().isEmpty();
        }
        if (state.is(TensuraBlockTags.SKILL_SMELT_EASY)) {
            return state.getFluidState().isEmpty();
        }
        return false;
    }

    /** Advances one block a full melt step (tag block → magma, magma → lava). */
    public static boolean advanceMelt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // One call moves a block one stage only. A tagged block needs two calls to become lava:
        // tag block → magma, then magma → lava.
        if (!canMelt(level, pos, state)) {
            return false;
        }
        if (state.is(Blocks.MAGMA_BLOCK)) {
            // setBlockAndUpdate notifies neighbours, so the new lava can start flowing.
            level.setBlockAndUpdate(pos, Blocks.LAVA.defaultBlockState());
            return true;
        }
        if (state.is(TensuraBlockTags.EARTH_SKILL_BREAKABLE) || state.is(TensuraBlockTags.SKILL_SMELT_EASY)) {
            level.setBlockAndUpdate(pos, Blocks.MAGMA_BLOCK.defaultBlockState());
            return true;
        }
        return false;
    }
}
