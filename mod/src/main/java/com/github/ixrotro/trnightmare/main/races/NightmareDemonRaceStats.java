/*
 * Holds one stats table per demon race tier as shared constants, each built from twelve positional
 * values passed to NightmareRaceStats. Two private helpers convert raw numbers before they are
 * passed: kb maps a knockback figure to a resistance no higher than 1, and spirit scales a
 * multiplier by 200.
 */
package com.github.ixrotro.trnightmare.main.races;

/**
 * Starting stats table for Nightmare demon races.
 */
public final class NightmareDemonRaceStats {

    /**
     * Private constructor; the class only exposes static constants.
     */
    private NightmareDemonRaceStats() {}

    /** Maps a legacy knockback value to a resistance capped at 1; values above 100 are scaled against 5000. */
    private static double kb(double legacy) {
        // Values above 100 use a divisor of 5000 instead of 100. For example, kb(5) gives 0.05,
        // kb(500) gives 0.1 and kb(5000) gives 1.0.
        if (legacy > 100.0) {
            return Math.min(1.0, legacy / 5000.0);
        }
        return Math.min(1.0, legacy / 100.0);
    }

    private static double spirit(double mult) {
        // For example, spirit(1.5) gives 300 and spirit(10.0) gives 2000.
        return mult * 200.0;
    }

    /**
     * Every tier but KING passes the same first four values. The seventh argument comes from
     * spirit and the tenth from kb, so LOWER receives 300 and 0.05 in those positions.
     */
    public static final NightmareRaceStats LOWER =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            1.0,
            35.0,
            spirit(1.5),
            1.7,
            0,
            kb(5),
            0.02,
            0.5);

    public static final NightmareRaceStats MID =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            2.5,
            166,
            spirit(2.5),
            5.4,
            0,
            kb(5),
            0.02,
            0.5);

    public static final NightmareRaceStats HIGH =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            3.0,
            300,
            spirit(3.0),
            5.4,
            0.3,
            kb(5),
            0.13,
            0.5);

    public static final NightmareRaceStats KNIGHT =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            2.5,
            6_200,
            spirit(5.6),
            16,
            1.2,
            kb(5),
            0.3,
            0.5);

    public static final NightmareRaceStats KNIGHT_BLACK =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            1.8,
            8_500,
            spirit(6.5),
            21,
            1.7,
            kb(5),
            0.33,
            0.5);

    /**
     * kb(5_000) reaches the 1.0 cap, compared with 0.05 for the tiers that use kb(5); PRINCE uses
     * the same value.
     */
    public static final NightmareRaceStats ROYAL =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            1.0,
            3_500,
            spirit(4.0),
            10,
            0,
            kb(5_000),
            0.13,
            0.5);

    public static final NightmareRaceStats TEN_COMMANDMENT =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            1.0,
            8_500,
            spirit(7.0),
            27,
            1.3,
            kb(5),
            0.13,
            0.5);

    public static final NightmareRaceStats HELL_RIZER =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            1.0,
            5_500,
            spirit(6.1),
            27,
            1.3,
            kb(5),
            0.13,
            0.5);

    public static final NightmareRaceStats PRINCE =
        new NightmareRaceStats(
            5_500,
            15_500,
            12_500,
            15_500,
            1.0,
            9_000,
            spirit(10.0),
            35,
            0,
            kb(5_000),
            0.13,
            0.5);

    /**
     * KING passes zero for the first four values, 102000 (spirit's 2000 plus a flat 100000) in the
     * seventh position, and 0.1 from kb(500).
     */
    public static final NightmareRaceStats KING =
        new NightmareRaceStats(
            0,
            0,
            0,
            0,
            3.0,
            10_000,
            spirit(10.0) + 100_000.0,
            100,
            1.3,
            kb(500),
            0.13,
            0.5);
}
