/*
 * Enumerates seven ranks and maps each to a lowercase identifier and a translation key; byId
 * reverses this with a linear scan and returns null for null, empty or unmatched input.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Ranks of the goetic hierarchy. */
public enum GoeticRank {
    KING,
    MARQUIS,
    PRESIDENT,
    DUKE,
    EARL,
    PRINCE,
    KNIGHT;

    public String id() { return name().toLowerCase(Locale.ROOT); }

    public String langKey() { return "trnightmare.solomon.rank." + id(); }

    public static @Nullable GoeticRank byId(@Nullable String id) {
        if (id == null || id.isEmpty()) return null;
        for (GoeticRank rank : values()) {
            if (rank.id().equals(id)) return rank;
        }
        return null;
    }
}
