package com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni;

/**
 * Flat amounts are applied as ADD_VALUE. The Fantasy multiplier becomes a modifier of multiplier −
 * 1.
 */
public final class ElementalSoulStats {
    /** Flat bonuses granted once after the soul awakening requirements are met. */
    public static final double BOLSTER_HP = 150.0;
    public static final double BOLSTER_SHP = 400.0;
    public static final double BOLSTER_ATTACK = 5.0;

    /** Battle soul flat learning/mastery gain bonuses. */
    public static final double BATTLE_LEARNING_BONUS = 15.0;
    public static final double BATTLE_MASTERY_BONUS = 10.0;

    /** Fantasy soul spiritual health regeneration multiplier (3× base). */
    public static final double FANTASY_SHP_REGEN_MULTIPLIER = 3.0;

    private ElementalSoulStats() {}
}
