/*
 * Computes a race's base max health: 20 for a null race, 20 plus the configured max health for a
 * DefaultRace, and otherwise the result of a public no-argument getBaseHealth found by reflection,
 * falling back to 20 when that method is missing or cannot be invoked.
 */
package com.github.ixrotro.trnightmare.compat.manascore;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.race.template.DefaultRace;

import java.lang.reflect.Method;

/**
 * Reads a race's base health, falling back to a reflective {@code getBaseHealth} lookup.
 */
public final class RaceStatCompat {
    private static final double VANILLA_PLAYER_MAX_HEALTH = 20.0;

    private RaceStatCompat() {
    }

    public static double getBaseHealth(ManasRace race) {
        if (race == null) {
            return VANILLA_PLAYER_MAX_HEALTH;
        }
        if (race instanceof DefaultRace defaultRace) {
            return VANILLA_PLAYER_MAX_HEALTH + defaultRace.getDefaultConfig().getMaxHealth();
        }
        try {
            Method method = race.getClass().getMethod("getBaseHealth");
            return ((Number) method.invoke(race)).doubleValue();
        } catch (ReflectiveOperationException ignored) {
            return VANILLA_PLAYER_MAX_HEALTH;
        }
    }
}
