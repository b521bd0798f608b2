package com.github.ixrotro.trnightmare.ability.skill.unique.deliverer;

/**
 * The Deliverer line's evolution tiers.
 */
public interface DelivererLine {
    /** Tier 1. */
    int DELIVERER = 1;
    /** Tier 2. */
    int PHAETHON = 2;
    /** Tier 3. */
    int PROMETHEUS = 3;

    /** This instance's evolution tier (1-3). */
    int tier();
}
