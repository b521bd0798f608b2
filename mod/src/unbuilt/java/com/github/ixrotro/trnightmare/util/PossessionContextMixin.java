/*
 * Holds a ManasSkill for each thread. Callers set it, read or test it with getSkill or isFrom, and
 * then clear it on the same thread.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.manasmods.manascore.api.skills.ManasSkill;

public class PossessionContextMixin {
    private static final ThreadLocal<ManasSkill> CURRENT = new ThreadLocal<>();
    public static void setSkill(ManasSkill skill) {
        CURRENT.set(skill);
    }

    public static void clear() {
        CURRENT.remove();
    }

    public static ManasSkill getSkill() {
        return CURRENT.get();
    }

    public static boolean isFrom(ManasSkill expected) {
        // Returns false for a null expected skill, even when nothing is stored.
        return expected != null && expected.equals(CURRENT.get());
    }
}
