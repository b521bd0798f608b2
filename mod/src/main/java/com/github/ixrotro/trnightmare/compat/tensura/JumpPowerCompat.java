package com.github.ixrotro.trnightmare.compat.tensura;

/**
 * Compatibility helpers for player jump power.
 */
public final class JumpPowerCompat {
    private JumpPowerCompat() {
    }

    /**
     * Vanilla player jump power (0.42) scaled by the given multiplier.
     */
    public static double defaultPlayer(float multiplier) {
        // A multiplier of 1.0 gives the vanilla 0.42, and 1.5 gives 0.63.
        return 0.42D * multiplier;
    }
}
