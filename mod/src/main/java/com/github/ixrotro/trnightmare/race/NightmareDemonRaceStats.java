package com.github.ixrotro.trnightmare.race;

/**
 * Shared stat presets for Nightmare demon races: {@link #LOWER}, {@link #MID}, {@link #HIGH},
 * {@link #KNIGHT}, {@link #KNIGHT_BLACK}, {@link #ROYAL}, {@link #TEN_COMMANDMENT},
 * {@link #HELL_RIZER}, {@link #PRINCE} and {@link #KING}.
 */
public final class NightmareDemonRaceStats {

    /**
     * Constants only; never instantiated.
     */
    private NightmareDemonRaceStats() {
    }

    /** Legacy value → fraction capped at 1; values up to 100 scale by 1/100, larger ones by 1/5000. */
    private static double kb(double legacy) {
        // The scale changes at 100: kb(5) = 0.05 and kb(100) = 1.0, but kb(101) ≈ 0.02. kb(500) =
        // 0.1 and kb(5000) = 1.0.
        if (legacy > 100) {
            return Math.min(1.0, legacy / 5000.0);
        }
        return Math.min(1.0, legacy / 100.0);
    }

    /** Spiritual health from a multiplier: 1 → 200, 6 → 1200. */
    private static double spirit(double mult) {
        // Linear, for example spirit(1.5) = 300 and spirit(5.6) = 1120.
        return mult * 200.0;
    }

    /** Lower Demon. */
    public static final NightmareRaceStats LOWER = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            1.0,
            35, spirit(1.5),
            1.7,
            0, kb(5),
            0.02, 0.5);

    /** Mid Demon. */
    public static final NightmareRaceStats MID = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            2.5,
            166, spirit(2.5),
            5.4,
            0, kb(5),
            0.02, 0.5);

    /** High Demon. */
    public static final NightmareRaceStats HIGH = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            3.0,
            300, spirit(3.0),
            5.4,
            0.3, kb(5),
            0.13, 0.5);

    /** Demon Knight. */
    public static final NightmareRaceStats KNIGHT = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            2.5,
            6200, spirit(5.6),
            16,
            1.2, kb(5),
            0.3, 0.5);

    /** Black Knight. */
    public static final NightmareRaceStats KNIGHT_BLACK = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            1.8,
            8500, spirit(6.5),
            21,
            1.7, kb(5),
            0.33, 0.5);

    /** Royal Demon. */
    public static final NightmareRaceStats ROYAL = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            1.0,
            3500, spirit(4.0),
            10,
            0, kb(5000),
            0.13, 0.5);

    /** Ten Commandment. */
    public static final NightmareRaceStats TEN_COMMANDMENT = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            1.0,
            8500, spirit(7.0),
            27,
            1.3, kb(5),
            0.13, 0.5);

    /** Hell Rizer. */
    public static final NightmareRaceStats HELL_RIZER = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            1.0,
            5500, spirit(6.1),
            27,
            1.3, kb(5),
            0.13, 0.5);

    /** Demon Prince. */
    public static final NightmareRaceStats PRINCE = new NightmareRaceStats(
            5500, 15500,
            12500, 15500,
            1.0,
            9000, spirit(10.0),
            35,
            0, kb(5000),
            0.13, 0.5);

    /** Demon King. */
    public static final NightmareRaceStats KING = new NightmareRaceStats(
            0, 0,
            0, 0,
            3.0,
            10000, spirit(10.0) + 100_000.0,
            100,
            1.3, kb(500),
            0.13, 0.5);
}
