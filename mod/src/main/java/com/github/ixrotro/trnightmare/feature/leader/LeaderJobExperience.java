/*
 * Tracks how much experience a worker has in each LeaderJob and turns it into a rank and a
 * work-speed multiplier. All XP sits in one compound inside the worker's persistent data, keyed by
 * the lowercased job name. getXp, rank and speedMultiplier only read that compound. setXp
 * overwrites a value, while addXp scales the points, adds them and checks for a rank-up. A rank-up
 * plays a level-up sound and, if the owner is online, sends them a chat line naming the worker,
 * the rank and the job.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-job experience for leader-owned workforce (subordinates / companions).
 * XP is stored per {@link LeaderJob} in the worker's persistent data and maps to a rank
 * (novice, skilled, expert) that scales the worker's speed at that job.
 */
public final class LeaderJobExperience {
    public static final int RANK_NOVICE = 0;
    public static final int RANK_SKILLED = 1;
    public static final int RANK_EXPERT = 2;

    /**
     * The thresholds are inclusive lower bounds: 499 XP is novice, 500 is skilled and 2000 is
     * expert.
     */
    public static final int SKILLED_XP = 500;
    public static final int EXPERT_XP = 2000;

    private static final String TAG_JOB_XP = "trnightmare_leader_job_xp";

    private LeaderJobExperience() {
    }

    public static int getXp(LivingEntity subordinate, LeaderJob job) {
        // getCompound and getInt fall back to an empty tag and 0, so a worker with nothing stored
        // reads as 0 XP.
        CompoundTag xpTag = subordinate.getPersistentData().getCompound(TAG_JOB_XP);
        return xpTag.getInt(key(job));
    }

    public static int rank(LivingEntity subordinate, LeaderJob job) {
        return rankForXp(getXp(subordinate, job));
    }

    public static int rankForXp(int xp) {
        if (xp >= EXPERT_XP) return RANK_EXPERT;
        if (xp >= SKILLED_XP) return RANK_SKILLED;
        return RANK_NOVICE;
    }

    /** Whether the worker has reached {@link #RANK_EXPERT} for the job. */
    public static boolean isExpert(LivingEntity subordinate, LeaderJob job) {
        return rank(subordinate, job) == RANK_EXPERT;
    }

    /**
     * Indexed by rank, and rankForXp only yields 0, 1 or 2, so the lookup stays within the three
     * entries.
     */
    private static final float[] SPEED_BY_RANK = {1.0F, 1.1F, 1.2F};

    /** Per-rank work-speed multiplier (novice, skilled, expert). */
    public static float speedMultiplier(LivingEntity subordinate, LeaderJob job) {
        return SPEED_BY_RANK[rank(subordinate, job)];
    }

    /**
     * Clamps negative values to 0 and, unlike addXp, neither scales the value nor announces a rank
     * change.
     */
    public static void setXp(LivingEntity subordinate, LeaderJob job, int xp) {
        CompoundTag persistent = subordinate.getPersistentData();
        CompoundTag xpTag = persistent.getCompound(TAG_JOB_XP);
        xpTag.putInt(key(job), Math.max(0, xp));
        // The tag is put back because getCompound hands out a fresh, detached tag when the key is
        // absent, and without this the first write would be lost.
        persistent.put(TAG_JOB_XP, xpTag);
    }

    public static void addXp(LivingEntity subordinate, LeaderJob job, int points) {
        if (points <= 0) {
            return;
        }
        // Example: 3 points with a multiplier of 1.5 gives 4.5, which is stored as 4 plus a 50%
        // chance of a fifth point.
        float scaled = points * LeaderProgression.xpMultiplier(subordinate, job);
        points = (int) scaled;
        // The fractional remainder is awarded as a chance for one extra point.
        if (subordinate.getRandom().nextFloat() < (scaled - points)) {
            points++;
        }
        // A small multiplier can floor to 0. For example, 1 point at 0.2 stays 0 with an 80%
        // chance, and then nothing is stored.
        if (points <= 0) {
            return;
        }
        CompoundTag persistent = subordinate.getPersistentData();
        CompoundTag xpTag = persistent.getCompound(TAG_JOB_XP);
        int before = xpTag.getInt(key(job));
        int after = before + points;
        xpTag.putInt(key(job), after);
        persistent.put(TAG_JOB_XP, xpTag);

        int oldRank = rankForXp(before);
        int newRank = rankForXp(after);
        // Ranks are compared before and after the addition, so a jump from novice straight to
        // expert gives one announcement of the new rank.
        if (newRank > oldRank) {
            announceRankUp(subordinate, job, newRank);
        }
    }

    public static Component rankName(int rank) {
        return Component.translatable("trnightmare.skill.leader.rank." + rank);
    }

    /** Job noun in worker form (distinct from the menu label). */
    public static Component workerName(LeaderJob job) {
        return Component.translatable(job.getTranslationKey() + ".worker");
    }

    private static void announceRankUp(LivingEntity subordinate, LeaderJob job, int rank) {
        // Runs only on the server, and the sound reaches every nearby player because no player is
        // excluded.
        if (!(subordinate.level() instanceof ServerLevel level)) {
            return;
        }
        level.playSound(null, subordinate.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.6F, 1.2F);
        UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(subordinate);
        ServerPlayer player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.leader.rank_up",
                    subordinate.getDisplayName(), rankName(rank), workerName(job)));
        }
    }

    /**
     * Renaming a LeaderJob constant changes this key, so XP stored under the old name would no
     * longer be read.
     */
    private static String key(LeaderJob job) {
        return job.name().toLowerCase(Locale.ROOT);
    }
}
