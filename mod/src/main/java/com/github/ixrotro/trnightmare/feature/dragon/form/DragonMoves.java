package com.github.ixrotro.trnightmare.feature.dragon.form;

/**
 * Move ids and their phase timings in ticks: {windup, active, recovery}.
 */
public final class DragonMoves {

    public static final int NONE = 0;
    public static final int BITE = 1, GRAB_SHAKE = 2, TAIL_WHIP = 3, CLAW_BARRAGE = 4, STOMP = 5,
            WING_BUFFET = 6, ROAR = 7, BREATH_STREAM = 8, CHARGED_BLAST = 9, DIVE_TACKLE = 10,
            SCORCH_STRAFE = 11, TAILGUARD = 12, ENRAGE = 13, STORM_CALL = 14, BURROW = 15, LEAP = 16,
            BLINK = 17;

    public static final int BLAST_CHARGE_TICKS = 18;

    /** Per move: {windup, active, recovery} ticks. Order = id 1..17 (index 0 = NONE). */
    private static final int[][] PHASES = {
            { 0, 0, 0 },          // NONE
            { 6, 2, 8 },          // BITE
            { 8, 36, 10 },        // GRAB & SHAKE
            { 10, 6, 12 },        // TAIL WHIP
            { 4, 24, 6 },         // CLAW BARRAGE
            { 14, 2, 14 },        // STOMP
            { 10, 8, 10 },        // WING BUFFET
            { 8, 30, 8 },         // ROAR
            { 10, 60, 16 },       // BREATH STREAM
            { 4, 4, 14 },         // CHARGED BLAST
            { 12, 50, 12 },       // DIVE TACKLE
            { 8, 40, 10 },        // SCORCH STRAFE
            { 6, 40, 8 },         // TAILGUARD
            { 30, 2, 10 },        // ENRAGE
            { 16, 60, 12 },       // STORM CALL
            { 14, 30, 16 },       // BURROW
            { 8, 24, 12 },        // LEAP
            { 4, 2, 6 },          // BLINK
    };

    private DragonMoves() { }

    public static int[] phases(int move) {
        // Ids outside 1..17 use the NONE row, so every phase lasts 0. This returns the shared row,
        // so callers must not modify it.
        return move <= 0 || move >= PHASES.length ? PHASES[0] : PHASES[move];
    }

    /** Duration of one phase (1 windup, 2 active, 3 recovery). Charged blast's windup grows
     *  by 18 ticks per unit of charge. */
    public static int duration(int move, int phase, int heldTicks) {
        int[] p = phases(move);
        return switch (phase) {
            // Example: charged blast held 2 gives a windup of 4 + 2 × 18 = 40 ticks. Negative held
            // ticks add nothing.
            case 1 -> p[0] + (move == CHARGED_BLAST ? Math.max(0, heldTicks) * BLAST_CHARGE_TICKS : 0);
            case 2 -> p[1];
            case 3 -> p[2];
            // Any phase other than 1 to 3 lasts 0 ticks.
            default -> 0;
        };
    }
}
