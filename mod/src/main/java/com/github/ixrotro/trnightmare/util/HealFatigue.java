/*
 * Tracks heal fatigue on a living entity: heals recorded through recordHeal add to a per-tier
 * fraction of max health within a rolling window, and reaching the tier threshold adds one stack
 * with a fresh expiry. While stacks remain, capHealth and capSpiritual shrink incoming heals
 * toward a cap that tightens with each stack. All state lives in one compound in the entity's
 * persistent data, and a HEAL_FATIGUE mob effect with amplifier stacks minus one mirrors the stack
 * count. Every path is skipped on the client and when NightmareBalance is disabled.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.config.mechanic.NightmareBalanceConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class HealFatigue {
    /**
     * The other keys are stored inside this single root compound, so removing the root clears all
     * fatigue state at once.
     */
    private static final String TAG_ROOT = "trnightmare_heal_fatigue";
    private static final String TAG_STACKS = "Stacks";
    private static final String TAG_EXPIRE = "ExpireAt";
    private static final String TAG_WINDOW_START = "WindowStart";
    private static final String TAG_WINDOW_ULTRASPEED = "WindowUltraspeed";
    private static final String TAG_WINDOW_INFINITE = "WindowInfinite";
    private static final String TAG_LAST_PROC = "LastProc";

    private HealFatigue() {
    }

    /**
     * Reading stacks also expires them: once game time reaches ExpireAt, the whole root compound
     * is removed and 0 is returned.
     */
    public static int stacks(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData().getCompound(TAG_ROOT);
        int stacks = tag.getInt(TAG_STACKS);
        if (stacks <= 0) {
            return 0;
        }
        long now = entity.level().getGameTime();
        if (now >= tag.getLong(TAG_EXPIRE)) {
            entity.getPersistentData().remove(TAG_ROOT);
            return 0;
        }
        return stacks;
    }

    public static boolean blocksDeathSave(LivingEntity entity) {
        if (!NightmareBalance.enabled() || entity.level().isClientSide()) {
            return false;
        }
        NightmareBalanceConfig.HealFatigue cfg = NightmareBalance.fatigue();
        // Death saves are blocked only at the stack limit; a maxStacks of zero or less is treated
        // as 1.
        return cfg.maxFatigueDisablesDeathSave && stacks(entity) >= Math.max(1, cfg.maxStacks);
    }

    /**
     * Returns the heal amount after softening; a negative cap means no fatigue applies, so the
     * request passes through unchanged.
     */
    public static float capHealth(LivingEntity entity, Tier tier, float lacked, double maxHealth) {
        double cap = capFraction(entity, tier);
        if (cap < 0 || lacked <= 0) {
            return lacked;
        }
        return (float) soften(lacked, Math.max(0, maxHealth) * cap, NightmareBalance.fatigue().strength);
    }

    /**
     * Soften toward (not snap to) the cap: at strength 1 the gap above the cap is
     * fully wasted; 0 lets the full request through; in between the excess is tapered.
     */
    private static double soften(double lacked, double capped, double rawStrength) {
        // Example: lacked 10, capped 4 and strength 0.5 give 4 + 6 × 0.5 = 7.
        double allowed = Math.min(lacked, capped);
        double strength = Math.max(0, Math.min(1, rawStrength));
        return allowed + (lacked - allowed) * (1 - strength);
    }

    public static double capSpiritual(LivingEntity entity, Tier tier, double lacked, double maxSpiritual) {
        double cap = capFraction(entity, tier);
        if (cap < 0 || lacked <= 0) {
            return lacked;
        }
        return soften(lacked, Math.max(0, maxSpiritual) * cap,
                NightmareBalance.fatigue().spiritualStrength);
    }

    /**
     * Returns -1 when fatigue does not apply. Example: firstStackCap 0.25, capStepPerStack 0.05
     * and 3 stacks give 0.25 - 0.10 = 0.15, so with 20 max health at most 3 passes in full; the
     * result never drops below 0.
     */
    private static double capFraction(LivingEntity entity, Tier tier) {
        if (!NightmareBalance.enabled() || entity.level().isClientSide()) {
            return -1.0D;
        }
        int stacks = stacks(entity);
        if (stacks <= 0) {
            return -1.0D;
        }
        // Reapplies the display effect if it was removed or shows the wrong stack count.
        ensureDisplay(entity, stacks);
        NightmareBalanceConfig.Tier cfg = tierConfig(tier);
        return Math.max(0.0D, cfg.firstStackCap - cfg.capStepPerStack * (stacks - 1));
    }

    /**
     * Heals of zero or less, or a max health of zero or less, are ignored, which also keeps the
     * division below from using zero.
     */
    public static void recordHeal(LivingEntity entity, Tier tier, double healed, double maxHealth) {
        if (!NightmareBalance.enabled() || entity.level().isClientSide() || healed <= 0 || maxHealth <= 0) {
            return;
        }
        NightmareBalanceConfig.HealFatigue cfg = NightmareBalance.fatigue();
        long now = entity.level().getGameTime();
        int window = Math.max(1, cfg.procWindowTicks);
        int stacks = stacks(entity);
        CompoundTag tag = entity.getPersistentData().getCompound(TAG_ROOT);
        // Reset the rolling window if it has lapsed.
        if (now - tag.getLong(TAG_WINDOW_START) > window || tag.getLong(TAG_WINDOW_START) > now) {
            // A window start later than the current game time also triggers a reset.
            tag.putLong(TAG_WINDOW_START, now);
            tag.putDouble(TAG_WINDOW_ULTRASPEED, 0.0D);
            tag.putDouble(TAG_WINDOW_INFINITE, 0.0D);
        }
        String key = tier == Tier.ULTRASPEED ? TAG_WINDOW_ULTRASPEED : TAG_WINDOW_INFINITE;
        // The heal is added as a fraction of max health; for example, healing 5 out of 20 adds
        // 0.25 to that tier's accumulator.
        double acc = tag.getDouble(key) + healed / maxHealth;
        tag.putDouble(key, acc);
        // Proc allowance: one stack per window.
        boolean procReady = !tag.contains(TAG_LAST_PROC) || now - tag.getLong(TAG_LAST_PROC) >= window
                || tag.getLong(TAG_LAST_PROC) > now;
        // The two tiers accumulate separately, and each is compared only with its own tier
        // threshold.
        double threshold = tierConfig(tier).procThreshold;
        if (procReady && acc >= threshold) {
            int max = Math.max(1, cfg.maxStacks);
            // Stacks stop growing at maxStacks, but each proc still renews the expiry to now plus
            // durationTicks.
            stacks = Math.min(max, stacks + 1);
            tag.putInt(TAG_STACKS, stacks);
            tag.putLong(TAG_EXPIRE, now + Math.max(1, cfg.durationTicks));
            tag.putLong(TAG_LAST_PROC, now);
            // A proc restarts the window and clears both accumulators.
            tag.putLong(TAG_WINDOW_START, now);
            tag.putDouble(TAG_WINDOW_ULTRASPEED, 0.0D);
            tag.putDouble(TAG_WINDOW_INFINITE, 0.0D);
            entity.getPersistentData().put(TAG_ROOT, tag);
            refreshDisplay(entity, stacks, Math.max(1, cfg.durationTicks));
        } else {
            entity.getPersistentData().put(TAG_ROOT, tag);
        }
    }

    private static void ensureDisplay(LivingEntity entity, int stacks) {
        MobEffectInstance current = entity.getEffect(NightmareMobEffects.HEAL_FATIGUE);
        if (current == null || current.getAmplifier() != stacks - 1) {
            long remaining = entity.getPersistentData().getCompound(TAG_ROOT).getLong(TAG_EXPIRE)
                    - entity.level().getGameTime();
            // The remaining ticks are clamped to the int range and kept at least 1.
            refreshDisplay(entity, stacks, (int) Math.max(1, Math.min(Integer.MAX_VALUE, remaining)));
        }
    }

    private static void refreshDisplay(LivingEntity entity, int stacks, int duration) {
        // The old effect is removed first, so the new duration and amplifier replace it instead of
        // merging with it.
        entity.removeEffect(NightmareMobEffects.HEAL_FATIGUE);
        entity.forceAddEffect(new MobEffectInstance(NightmareMobEffects.HEAL_FATIGUE, duration,
                stacks - 1, false, false, true), null);
    }

    /**
     * Falls back to built-in tier values when the config leaves a tier null.
     */
    private static NightmareBalanceConfig.Tier tierConfig(Tier tier) {
        NightmareBalanceConfig.HealFatigue cfg = NightmareBalance.fatigue();
        NightmareBalanceConfig.Tier value = tier == Tier.ULTRASPEED ? cfg.Ultraspeed : cfg.Infinite;
        return value != null ? value : tier == Tier.ULTRASPEED
                ? NightmareBalanceConfig.Tier.of(0.10D, 0.10D, 0.02D)
                : NightmareBalanceConfig.Tier.of(0.25D, 0.25D, 0.05D);
    }

    public enum Tier {
        ULTRASPEED,
        INFINITE
    }
}
