package com.github.ixrotro.trnightmare.compat.nightmareutils;

import dev.shadowako.nightmareutils.logic.MobSkillAutocaster;

import java.util.Random;
import java.util.random.RandomGenerator;

/**
 * Nightmare Utils Module:
 * Provides skill autoactivation for Raphael's Body via a shared MobSkillAutocaster,
 * without requiring per-skill registration.
 */
public final class RaphaelBodyAutocaster {

    private static final RandomGenerator RNG = new Random();

    // Max range in blocks (e.g., 96)
    private static final double MAX_RANGE_SQ = 96.0 * 96.0;

    /**
     * Each call builds a new autocaster that shares one Random. The range is given squared: 96 ×
     * 96 = 9216.
     */
    public static MobSkillAutocaster create() {
        return new MobSkillAutocaster(
                new RaphaelBodySkillAdapter(),
                RNG,
                MAX_RANGE_SQ
        );
    }
}
