/*
 * Tracks a player's progress toward True Hero as NBT on the player's Chosen One skill instance,
 * not on the player: the current courage step, a true-love flag, and a courage target entity with
 * an anchor position. Getters return neutral values when the player has no Chosen One skill.
 * Setters then do nothing, and after each write they call markDirty so the change is saved. It
 * also provides checks used around progression: mastery plus an EP floor, a raid-win count from
 * vanilla statistics, and a relative EP comparison.
 */
package com.github.ixrotro.trnightmare.feature.truehero;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * True Hero courage progression stored on the Chosen One skill instance:
 * courage steps, true love, and the courage target and anchor.
 */
public final class TrueHeroCourageTracker {
    /** NBT on Chosen One instance: current courage step (0-3). */
    public static final String TAG_STEP = "TrueHeroCourageStep";
    /** NBT on Chosen One instance: true love achieved. */
    public static final String TAG_TRUE_LOVE = "TrueHeroTrueLove";
    /** NBT on Chosen One instance: courage target entity UUID. */
    public static final String TAG_TARGET = "TrueHeroCourageTarget";
    /** NBT on Chosen One instance: courage anchor block position. */
    public static final String TAG_ANCHOR = "TrueHeroCourageAnchor";

    private TrueHeroCourageTracker() {
    }

    /**
     * Empty when the player lacks Chosen One; every accessor here goes through this lookup.
     */
    public static Optional<ManasSkillInstance> chosenInstance(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.CHOSEN_ONE.get());
    }

    /**
     * Returns 0 both without the skill and before any step is stored, since a missing int tag
     * reads as 0.
     */
    public static int getStep(Player player) {
        return chosenInstance(player)
                .map(inst -> inst.getOrCreateTag().getInt(TAG_STEP))
                .orElse(0);
    }

    public static boolean isTrueLoveComplete(Player player) {
        return chosenInstance(player)
                .map(inst -> inst.getOrCreateTag().getBoolean(TAG_TRUE_LOVE))
                .orElse(false);
    }

    /**
     * Requires a mastered Chosen One and max EP of at least 5,000,000.
     */
    public static boolean canProgress(Player player) {
        // Both conditions must hold: a Chosen One instance that reports mastery, then max EP of at
        // least 5,000,000. A player at 4,999,999 EP fails.
        if (!SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.CHOSEN_ONE.get())
                .map(inst -> inst.isMastered(player))
                .orElse(false)) {
            return false;
        }
        return EnergyHelper.getMaxEP(player) >= 5.0E6;
    }

    /**
     * Overwrites the stored step with the given value instead of incrementing it. The progress
     * message (step out of 3) is sent even when no Chosen One instance exists to save the step.
     */
    public static void onStepComplete(ServerPlayer player, int step) {
        chosenInstance(player).ifPresent(inst -> {
            inst.getOrCreateTag().putInt(TAG_STEP, step);
            inst.markDirty();
        });
        player.displayClientMessage(Component.translatable("trnightmare.true_hero.courage_grow", step, 3).withStyle(ChatFormatting.GOLD), false);
    }

    public static void markTrueLove(ServerPlayer player) {
        chosenInstance(player).ifPresent(inst -> {
            inst.getOrCreateTag().putBoolean(TAG_TRUE_LOVE, true);
            inst.markDirty();
        });
    }

    /**
     * The anchor is packed into one long with BlockPos.asLong, so anchor must not be null.
     */
    public static void setCourageTarget(Player player, UUID entityId, BlockPos anchor) {
        chosenInstance(player).ifPresent(inst -> {
            inst.getOrCreateTag().putUUID(TAG_TARGET, entityId);
            inst.getOrCreateTag().putLong(TAG_ANCHOR, anchor.asLong());
            inst.markDirty();
        });
    }

    public static UUID getCourageTarget(Player player) {
        return chosenInstance(player)
                .filter(inst -> inst.getOrCreateTag().hasUUID(TAG_TARGET))
                .map(inst -> inst.getOrCreateTag().getUUID(TAG_TARGET))
                .orElse(null);
    }

    /**
     * A missing anchor returns BlockPos.ZERO, which callers cannot tell apart from a real anchor
     * stored at the origin.
     */
    public static BlockPos getCourageAnchor(Player player) {
        return chosenInstance(player)
                .filter(inst -> inst.getOrCreateTag().contains(TAG_ANCHOR))
                .map(inst -> BlockPos.of(inst.getOrCreateTag().getLong(TAG_ANCHOR)))
                .orElse(BlockPos.ZERO);
    }

    /**
     * Reads the vanilla raid-win statistic, which only a ServerPlayer exposes here, so any other
     * player instance fails.
     */
    public static boolean hasRaidWins(Player player, int required) {
        if (player instanceof ServerPlayer serverPlayer) {
            return serverPlayer.getStats().getValue(Stats.CUSTOM.get(Stats.RAID_WIN)) >= required;
        }
        return false;
    }

    /**
     * True when other's max EP is at least self's max EP times multiplier. For example, self at
     * 2,000,000 with multiplier 1.5 needs other at 3,000,000 or more. A non-positive self EP
     * returns false rather than letting every entity count as stronger.
     */
    public static boolean isStrongerThan(LivingEntity other, LivingEntity self, double multiplier) {
        if (other == null || self == null) {
            return false;
        }
        double selfEp = EnergyHelper.getMaxEP(self);
        if (selfEp <= 0) {
            return false;
        }
        return EnergyHelper.getMaxEP(other) >= selfEp * multiplier;
    }
}
