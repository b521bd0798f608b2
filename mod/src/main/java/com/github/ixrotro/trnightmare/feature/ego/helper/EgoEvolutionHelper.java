package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.config.mechanic.ego.GeneralEgoConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stage evolution. Advancing is not automatic: each stage is reached either by an attunement
 * roll, whose chance depends on the EGO's admiration and animosity, or by winning a trial in
 * the inner world. A failed attunement costs a fraction of the EGO's social points and starts
 * a cooldown; repeated failures against the same stage raise the chance (pity).
 */
public final class EgoEvolutionHelper {

    /** The last stage the EGO has actually advanced to. */
    public static final String TAG_CONFIRMED_STAGE = "trnightmare_ego_confirmed_stage";
    /** Game tick from which the next evolution attempt is allowed. */
    public static final String TAG_EVOLUTION_READY_TICK = "trnightmare_ego_evolution_ready_tick";

    /**
     * This is the pity streak and the stage it counts toward. It is cleared when a stage is
     * reached.
     */
    private static final String TAG_FAIL_STREAK = "trnightmare_ego_attunement_fails";
    private static final String TAG_FAIL_STAGE = "trnightmare_ego_attunement_fail_stage";
    /** Legacy cooldown key; removed whenever readiness is checked. */
    private static final String TAG_LEGACY_COOLDOWN = "trnightmare_ego_evolution_cooldown_until";

    public enum AdvanceResult {
        ADVANCED,
        /** The attunement was attempted but the EGO resisted; cooldown started + social lost. */
        FAILED,
        NOT_READY,
        COOLDOWN,
        TRIAL_STARTED,
        TRIAL_NOT_IN_INNER_WORLD,
        TRIAL_ACTIVE
    }

    public enum Mode {
        ATTUNEMENT,
        TRIAL
    }

    private EgoEvolutionHelper() {
    }

    private static GeneralEgoConfig.General cfg() {
        return EgoData.CONFIG;
    }

    /** The stage the EGO has advanced to — instances without the tag read as stage 1. */
    public static int getConfirmedStage(EgoInstance instance) {
        // A missing tag reads as stage 1.
        if (instance.getTag() == null || !instance.getTag().contains(TAG_CONFIRMED_STAGE)) {
            return 1;
        }
        // Stored values are clamped, so 0 reads as 1 and 7 reads as 5.
        return clampStage(instance.getTag().getInt(TAG_CONFIRMED_STAGE));
    }

    /** The highest stage this EGO's development qualifies it to attempt. */
    public static int getAvailableStage(EgoInstance instance) {
        // A development threshold of 2 allows stage 3. The result always lies between 1 and 5.
        return clampStage(instance.getEgo().developmentThreshold(instance) + 1);
    }

    public static boolean isReadyToAdvance(EgoInstance instance) {
        return getConfirmedStage(instance) < getAvailableStage(instance);
    }

    /**
     * Re-stores a saved confirmed stage, clamped to the valid range, on a fresh copy of the tag.
     * Does nothing if no stage is stored.
     */
    public static void syncConfirmedStage(EgoInstance instance) {
        if (instance.getTag() == null || !instance.getTag().contains(TAG_CONFIRMED_STAGE)) {
            return;
        }
        instance.setTag(instance.getTag().copy());
        instance.getOrCreateTag().putInt(TAG_CONFIRMED_STAGE, clampStage(
                instance.getOrCreateTag().getInt(TAG_CONFIRMED_STAGE)));
    }

    /* ---------------------------------------------------------------------------
     *  Attunement
     * --------------------------------------------------------------------------- */

    /** Boolean convenience used by callers that only care about completion. */
    public static boolean advance(EgoInstance instance, LivingEntity user) {
        return attemptAdvance(instance, user) == AdvanceResult.ADVANCED;
    }

    /** Roll an attunement attempt. Success completes the stage; failure starts a cooldown. */
    public static AdvanceResult attemptAdvance(EgoInstance instance, LivingEntity user) {
        return attemptAttunement(instance, user);
    }

    /** Advance by trial or by attunement, depending on the mode. */
    public static AdvanceResult attempt(EgoInstance instance, LivingEntity user, Mode mode) {
        return mode == Mode.TRIAL
                ? beginTrial(instance, user)
                : attemptAttunement(instance, user);
    }

    /**
     * Roll one attunement toward the next stage. Without a user the attempt always succeeds.
     * A failure costs a share of the social points, adds to the pity streak for the target
     * stage and starts a cooldown. A success completes only the next stage.
     */
    public static AdvanceResult attemptAttunement(EgoInstance instance, LivingEntity user) {
        // The readiness check also drops the legacy cooldown key.
        AdvanceResult blocked = checkReady(instance, user);
        if (blocked != null) {
            return blocked;
        }
        double chance = attunementChance(instance);
        // With no user there is no roll and no cooldown, because setCooldown skips a null user.
        if (user == null || user.getRandom().nextDouble() < chance) {
            completeAdvance(instance, user);
            return AdvanceResult.ADVANCED;
        }
        // The loss rounds up, so 37 social points at a 0.1 loss rate lose 4. A negative loss rate
        // counts as 0.
        int socialLoss = (int) Math.ceil(instance.getSocialPoints()
                * Math.max(0.0D, cfg().attunementFailSocialLoss));
        instance.setSocialPoints(instance.getSocialPoints() - socialLoss);
        // The streak counts against the stage being attempted, which is always the confirmed stage
        // plus one.
        CompoundFail.record(instance, getConfirmedStage(instance) + 1);
        setCooldown(instance, user, cfg().attunementFailCooldownTicks);
        instance.markDirty();
        return AdvanceResult.FAILED;
    }

    /** Open an evolution trial in the player's inner world; only players can take one. */
    public static AdvanceResult beginTrial(EgoInstance instance, LivingEntity user) {
        AdvanceResult blocked = checkReady(instance, user);
        if (blocked != null) {
            return blocked;
        }
        // Readiness is checked before the player test. A non-player on cooldown gets COOLDOWN, not
        // NOT_READY.
        if (!(user instanceof ServerPlayer player)) {
            return AdvanceResult.NOT_READY;
        }
        return switch (EgoDisposalHelper.startEvolutionTrial(player, instance)) {
            case STARTED -> AdvanceResult.TRIAL_STARTED;
            case NOT_IN_INNER_WORLD -> AdvanceResult.TRIAL_NOT_IN_INNER_WORLD;
            case ALREADY_ACTIVE -> AdvanceResult.TRIAL_ACTIVE;
            // A missing skill reports NOT_READY, the same as having no stage to attempt.
            case MISSING_SKILL -> AdvanceResult.NOT_READY;
        };
    }

    /** A lost trial starts a cooldown but leaves the EGO in place. */
    public static void failTrial(EgoInstance instance, LivingEntity user) {
        setCooldown(instance, user, cfg().trialFailCooldownTicks);
        instance.markDirty();
    }

    /** Move the EGO up one stage, if its development allows; reached from attunement and won trials. */
    public static boolean completeAdvance(EgoInstance instance, LivingEntity user) {
        int confirmed = getConfirmedStage(instance);
        // This re-check matters for trials, whose kill can come after the EGO's development has
        // changed.
        if (confirmed >= getAvailableStage(instance)) {
            return false;
        }
        int target = Math.min(confirmed + 1, 5);
        instance.getOrCreateTag().putInt(TAG_CONFIRMED_STAGE, target);
        // Stages 4 and 5 set manasReady. Nothing here clears it.
        if (target >= 4) {
            instance.getOrCreateTag().putBoolean("manasReady", true);
        }
        // Any success clears the pity streak.
        instance.getOrCreateTag().remove(TAG_FAIL_STREAK);
        instance.getOrCreateTag().remove(TAG_FAIL_STAGE);
        // A success also starts a cooldown before the next attempt.
        setCooldown(instance, user, cfg().evolutionCooldownTicks);

        instance.clearPointGainCooldowns();
        instance.markDirty();
        return true;
    }

    /** The attunement probability: base plus mood and pity, clamped to the configured range. */
    public static double attunementChance(EgoInstance instance) {
        // A streak recorded for a different stage contributes nothing.
        int streak = CompoundFail.streak(instance, getConfirmedStage(instance) + 1);
        double mood = (instance.getAdmiration() - instance.getAnimosity())
                * cfg().attunementMoodChance;
        double pity = streak * cfg().attunementPityChance;
        // With base 0.2, admiration 30, animosity 10, mood rate 0.005 and a streak of 2 at 0.05
        // pity, the chance is 0.2 + 0.1 + 0.1 = 0.4 before clamping.
        return Mth.clamp(cfg().attunementBaseChance + mood + pity,
                cfg().attunementMinChance, cfg().attunementMaxChance);
    }

    public static long getRemainingCooldownSeconds(EgoInstance instance, LivingEntity user) {
        if (user == null) {
            return 0;
        }
        long until = instance.getOrCreateTag().getLong(TAG_EVOLUTION_READY_TICK);
        long remainingTicks = Math.max(0, until - user.level().getGameTime());
        // Seconds round up, so 21 ticks left shows as 2 seconds and 0 ticks as 0.
        return (remainingTicks + 19) / 20;
    }

    /** Short confirmed-progress label, e.g. "Stage 2" or "Manas". */
    public static String stageLabel(EgoInstance instance) {
        int confirmed = getConfirmedStage(instance);
        return confirmed >= 5 ? "Manas" : "Stage " + confirmed;
    }

    /** Readiness line for the UI, naming the next available stage when there is one. */
    public static String readinessLabel(EgoInstance instance) {
        int available = getAvailableStage(instance);
        int confirmed = getConfirmedStage(instance);
        if (confirmed >= available) {
            return "Not ready";
        }
        return "Ready for " + (available >= 5 ? "Manas" : "Stage " + available);
    }

    private static AdvanceResult checkReady(EgoInstance instance, LivingEntity user) {
        // Drop the legacy cooldown key; only the ready tick counts.
        instance.getOrCreateTag().remove(TAG_LEGACY_COOLDOWN);
        // Having no stage available takes precedence over a running cooldown.
        if (getConfirmedStage(instance) >= getAvailableStage(instance)) {
            return AdvanceResult.NOT_READY;
        }
        if (getRemainingCooldownSeconds(instance, user) > 0L) {
            return AdvanceResult.COOLDOWN;
        }
        return null;
    }

    private static void setCooldown(EgoInstance instance, LivingEntity user, int ticks) {
        // Without a user there is no clock to measure from, so no cooldown is stored.
        if (user == null) return;
        instance.getOrCreateTag().putLong(TAG_EVOLUTION_READY_TICK,
                user.level().getGameTime() + Math.max(0, ticks));
    }

    /**
     * Failed attunements are counted against the stage being attempted; the streak restarts
     * when the target stage changes.
     */
    private static final class CompoundFail {
        static void record(EgoInstance instance, int target) {
            // A new target stage restarts the streak, so its first failure counts 1.
            if (instance.getOrCreateTag().getInt(TAG_FAIL_STAGE) != target) {
                instance.getOrCreateTag().putInt(TAG_FAIL_STAGE, target);
                instance.getOrCreateTag().putInt(TAG_FAIL_STREAK, 0);
            }
            instance.getOrCreateTag().putInt(TAG_FAIL_STREAK,
                    instance.getOrCreateTag().getInt(TAG_FAIL_STREAK) + 1);
        }

        static int streak(EgoInstance instance, int target) {
            // The target is always at least 2. An absent fail-stage tag reads as 0 and never
            // matches.
            if (instance.getTag() != null && instance.getTag().getInt(TAG_FAIL_STAGE) == target) {
                return instance.getTag().getInt(TAG_FAIL_STREAK);
            }
            return 0;
        }
    }

    private static int clampStage(int stage) {
        // Valid stages run from 1 to 5, and 5 is shown as Manas.
        return Math.max(1, Math.min(stage, 5));
    }
}
