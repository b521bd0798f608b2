package com.github.ixrotro.trnightmare.compat.manascore;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.race.template.DefaultRace;

import java.lang.reflect.Method;

/**
 * Compatibility helper for reading ManasCore race stats.
 *
 * <p>This centralizes all ManasRace-specific assumptions.
 */
public final class RaceStatCompat {
    private RaceStatCompat() {
    }

    /**
     * Returns the base health of a race: vanilla player max health (20) plus the configured
     * max health for a DefaultRace, a reflective getBaseHealth() otherwise, or 20 when unavailable.
     */
    public static double getBaseHealth(ManasRace race) {
        // A null race gets the vanilla 20.
        if (race == null) return 20.0;

        if (race instanceof DefaultRace dr) {
            // The configured value is a bonus on top of 20. A configured max health of 10 gives
            // 30.0.
            return 20.0 + dr.getDefaultConfig().getMaxHealth();
        }

        // Best-effort reflective fallback for non-default implementations.
        try {
            Method m = race.getClass().getMethod("getBaseHealth");
            // The reflected value is returned as-is, without the 20 added. A non-Number result
            // throws ClassCastException, which this catch does not cover.
            return ((Number) m.invoke(race)).doubleValue();
        } catch (ReflectiveOperationException ignored) {
            return 20.0;
        }
    }

    // Vanilla player max health.
    private static final double VANILLA_PLAYER_MAX_HEALTH = 20.0;
}
