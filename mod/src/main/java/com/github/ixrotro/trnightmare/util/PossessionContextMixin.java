/*
 * Holds a per-thread current ManasSkill, so callers on one thread set it, query it, then clear it.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;

public class PossessionContextMixin {
    /**
     * ThreadLocal keeps each thread's skill separate; clear() removes the entry.
     */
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
        // A null expected always yields false, even when nothing is set.
        return expected != null && expected.equals(CURRENT.get());
    }
}
