package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

/**
 * The strength of one use of the ability: multipliers and offsets applied to the
 * configured values. {@link #BASE} leaves the config values unchanged.
 */
public record InvasionTier(double epRatio, double force, double duration, int amplifier, double cooldown,
                           double lostMemoryRange, double herrittLifetime, int puppetSeconds) {
    /**
     * Multipliers of 1 and offsets of 0, so config values pass through unchanged.
     */
    public static final InvasionTier BASE = new InvasionTier(1, 0, 1, 0, 1, 1, 1, 0);

    /** Seconds → ticks, stretched by the tier's duration. Never less than one tick. */
    public int ticks(int seconds) {
        // 3 seconds at duration 1.5 gives 90 ticks. Seconds below 1 count as 1, and duration below
        // 0.1 counts as 0.1.
        return Math.max(1, (int) Math.round(Math.max(1, seconds) * 20.0 * Math.max(0.1, duration)));
    }

    /** Effect level raised by the tier's amplifier. */
    public int level(int level) {
        return Math.max(0, level + Math.max(0, amplifier));
    }

    public int cooldown(int seconds) {
        // 10 at cooldown 0.5 gives 5, rounded. Negative inputs give 0.
        return Math.max(0, (int) Math.round(Math.max(0, seconds) * Math.max(0, cooldown)));
    }
}
