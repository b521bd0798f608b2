package com.github.ixrotro.trnightmare.compat.manascore;

import io.github.manasmods.manascore.race.api.ManasRace;

import java.lang.reflect.Method;

/**
 * Reflection helpers for optional race trait flags such as {@code isDivine()} and
 * {@code isSpiritual()}; false when the method is missing.
 */
public final class RaceTraitCompat {
    private RaceTraitCompat() {
    }

    public static boolean isDivine(ManasRace race) {
        return invokeBoolean(race, "isDivine");
    }

    public static boolean isSpiritual(ManasRace race) {
        return invokeBoolean(race, "isSpiritual");
    }

    /**
     * True only when the call returns Boolean.TRUE. A null race, a missing public method, a
     * failing call or a non-Boolean result all give false.
     */
    private static boolean invokeBoolean(ManasRace race, String name) {
        if (race == null) {
            return false;
        }
        try {
            Method m = race.getClass().getMethod(name);
            Object v = m.invoke(race);
            return v instanceof Boolean b && b;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
