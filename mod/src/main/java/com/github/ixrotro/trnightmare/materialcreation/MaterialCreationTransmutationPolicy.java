/*
 * Pure threshold checks that decide whether a material-creation transmutation is paid from current
 * magicule and whether its result is marked bound.
 */
package com.github.ixrotro.trnightmare.materialcreation;

public final class MaterialCreationTransmutationPolicy {
    public static final int DAEMON_SOFT_THRESHOLD = 4096;
    public static final int ASTRAL_SOFT_THRESHOLD = 8192;

    private MaterialCreationTransmutationPolicy() {
    }

    /**
     * With threshold 4096, an EMC of 1 to 4096 is paid from current magicule, while 0, a negative
     * value or 4097 is not.
     */
    public static boolean usesCurrentMagicule(long emcValue, int softThreshold) {
        return softThreshold > 0 && emcValue > 0L && emcValue <= softThreshold;
    }

    /**
     * For a positive threshold and positive EMC this is the exact opposite of usesCurrentMagicule.
     * A threshold of zero or less always marks the result bound.
     */
    public static boolean shouldMarkDaemonBound(long emcValue, int softThreshold) {
        return softThreshold <= 0 || emcValue > softThreshold;
    }

    public static boolean canAffordCurrentMagicule(double currentMagicule, long emcValue) {
        return emcValue > 0L && currentMagicule >= (double)emcValue;
    }
}
