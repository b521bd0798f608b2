/*
 * Maps a population count to one of five ascending development tiers, each carrying a claim limit
 * and a work bonus; forPopulation picks a tier by threshold and byName reads one back from a
 * stored name.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Settlement development by population — grows your claim allowance. */
public enum NationTier {
    /**
     * Arguments are minimum population, claim limit and work bonus; forPopulation relies on the
     * thresholds rising in declaration order.
     */
    SETTLEMENT(0, 16, 0.00f),
    VILLAGE(10, 36, 0.05f),
    TOWN(25, 64, 0.10f),
    CITY(50, 100, 0.15f),
    NATION(100, 160, 0.20f);

    private final int population;
    private final int claimLimit;
    private final float workBonus;

    NationTier(int population, int claimLimit, float workBonus) {
        this.population = population;
        this.claimLimit = claimLimit;
        this.workBonus = workBonus;
    }

    public int population() { return population; }
    public int claimLimit() { return claimLimit; }
    public float workBonus() { return workBonus; }
    /** Lower-case tier name, used in the translation key {@code trnightmare.nation.tier.<key>}. */
    public String key() { return name().toLowerCase(Locale.ROOT); }
    /** Translated tier name. */
    public Component displayName() {
        return Component.translatable("trnightmare.nation.tier." + key());
    }

    /** The highest tier the given population qualifies for. */
    public static NationTier forPopulation(int population) {
        NationTier best = SETTLEMENT;
        // Keeps the last tier whose threshold is met, so 30 yields TOWN (25 ≤ 30 < 50) and a
        // negative count stays SETTLEMENT.
        for (NationTier tier : values()) {
            if (population >= tier.population) best = tier;
        }
        return best;
    }

    public static NationTier byName(String name) {
        for (NationTier tier : values()) {
            if (tier.name().equalsIgnoreCase(name)) return tier;
        }
        // Case-insensitive match; an unknown or null name falls back to SETTLEMENT instead of
        // failing.
        return SETTLEMENT;
    }
}
