/*
 * Tracks an ego's confirmed evolution stage, clamped to 1–5, separately from the stage its
 * development threshold makes available, and advances the confirmed stage one step at a time. The
 * confirmed stage and a cooldown end time in epoch seconds live in the instance's tag, while the
 * available stage is recomputed on every call. attemptAdvance checks readiness, then the cooldown,
 * then rolls for failure, and both failure and success start the cooldown. The label methods turn
 * the same state into text, showing stage 5 as "Manas".
 */
package com.github.ixrotro.trnightmare.util.egos;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import net.minecraft.world.entity.LivingEntity;

public final class EgoEvolutionHelper
{
    public static final String TAG_CONFIRMED_STAGE = "trnightmare_ego_confirmed_stage";
    public static final String TAG_EVOLUTION_COOLDOWN_UNTIL = "trnightmare_ego_evolution_cooldown_until";

    /**
     * 30% failure chance; the 720-second (12-minute) cooldown is measured by the wall clock, so it
     * keeps running while the server is stopped.
     */
    private static final float EVOLUTION_FAIL_CHANCE = 0.30F;
    private static final long EVOLUTION_COOLDOWN_SECONDS = 720L;

    public enum AdvanceResult
    {
        ADVANCED,
        FAILED,
        NOT_READY,
        COOLDOWN
    }

    private EgoEvolutionHelper()
    {
    }

    /**
     * A missing tag or key defaults to stage 1, and stored values are clamped, so 7 reads as 5 and
     * 0 reads as 1.
     */
    public static int getConfirmedStage(EgoInstance instance)
    {
        if (instance.getTag() != null && instance.getTag().contains(TAG_CONFIRMED_STAGE))
        {
            return clampStage(instance.getTag().getInt(TAG_CONFIRMED_STAGE));
        }

        return 1;
    }

    /**
     * Example: a threshold of 2 makes stage 3 available; a threshold of 4 or more gives 5.
     */
    public static int getAvailableStage(EgoInstance instance)
    {
        return clampStage(instance.getEgo().developmentThreshold(instance) + 1);
    }

    public static boolean isReadyToAdvance(EgoInstance instance)
    {
        return getConfirmedStage(instance) < getAvailableStage(instance);
    }

    /**
     * Does nothing unless the key exists. The tag is first replaced by a copy, so the clamped
     * value is written to that copy and not to the previously held object.
     */
    public static void syncConfirmedStage(EgoInstance instance)
    {
        if (instance.getTag() == null || !instance.getTag().contains(TAG_CONFIRMED_STAGE))
        {
            return;
        }

        instance.setTag(instance.getTag().copy());
        instance.getOrCreateTag().putInt(TAG_CONFIRMED_STAGE, clampStage(instance.getOrCreateTag().getInt(TAG_CONFIRMED_STAGE)));
    }

    public static boolean advance(EgoInstance instance, LivingEntity user)
    {
        return attemptAdvance(instance, user) == AdvanceResult.ADVANCED;
    }

    public static AdvanceResult attemptAdvance(EgoInstance instance, LivingEntity user)
    {
        int confirmed = getConfirmedStage(instance);
        int available = getAvailableStage(instance);
        if (confirmed >= available)
        {
            return AdvanceResult.NOT_READY;
        }

        if (getRemainingCooldownSeconds(instance) > 0L)
        {
            return AdvanceResult.COOLDOWN;
        }

        // A failed evolution halves social points and still starts the cooldown
        if (user != null && user.getRandom().nextFloat() < EVOLUTION_FAIL_CHANCE)
        {
            instance.setSocialPoints(instance.getSocialPoints() / 2);
            applyEvolutionCooldown(instance);
            instance.markDirty();
            return AdvanceResult.FAILED;
        }

        int next = Math.min(confirmed + 1, 5);
        instance.getOrCreateTag().putInt(TAG_CONFIRMED_STAGE, next);
        // Reaching stage 4 or 5 sets manasReady; nothing in this code clears it.
        if (next >= 4)
        {
            instance.getOrCreateTag().putBoolean("manasReady", true);
        }

        applyEvolutionCooldown(instance);
        // The point-gain cooldown is reset only on success, not on failure.
        instance.getOrCreateTag().putInt("egoPointGainCooldown", 0);
        instance.markDirty();
        return AdvanceResult.ADVANCED;
    }

    public static long getRemainingCooldownSeconds(EgoInstance instance)
    {
        // getOrCreateTag creates a tag if there is none. A missing key reads as 0, so remaining
        // time goes negative and is returned as 0. Example: until 1000 and now 940 gives 60.
        long until = instance.getOrCreateTag().getLong(TAG_EVOLUTION_COOLDOWN_UNTIL);
        long remaining = until - nowSeconds();
        return Math.max(remaining, 0L);
    }

    public static String stageLabel(EgoInstance instance)
    {
        int stage = getConfirmedStage(instance);
        return stage >= 5 ? "Manas" : "Stage " + stage;
    }

    public static String readinessLabel(EgoInstance instance)
    {
        // Example: confirmed 2 and available 5 gives "Ready for Manas".
        int available = getAvailableStage(instance);
        int confirmed = getConfirmedStage(instance);
        if (confirmed >= available)
        {
            return "Not ready";
        }

        return "Ready for " + (available >= 5 ? "Manas" : "Stage " + available);
    }

    private static int clampStage(int stage)
    {
        return Math.max(1, Math.min(stage, 5));
    }

    private static void applyEvolutionCooldown(EgoInstance instance)
    {
        instance.getOrCreateTag().putLong(TAG_EVOLUTION_COOLDOWN_UNTIL, nowSeconds() + EVOLUTION_COOLDOWN_SECONDS);
    }

    private static long nowSeconds()
    {
        return System.currentTimeMillis() / 1000L;
    }
}
