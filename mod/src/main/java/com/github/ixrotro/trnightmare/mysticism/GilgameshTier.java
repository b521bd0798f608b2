/*
 * Holds fixed per-tier values read by the Gilgamesh code: storehouse size, gate MP costs and
 * counts, Enkidu duration and cost, feature flags and gate damage floors. Each constant passes
 * sixteen values to the constructor in field order, and storehouseSlots(boolean) adds the only
 * value that changes with mastery.
 */
package com.github.ixrotro.trnightmare.mysticism;

/** Tunables per Gilgamesh evolution tier. */
public enum GilgameshTier {
    /**
     * In order: 27 slots, stack size 1, 1 page, 25,000 initial gate MP, 5,000 drain per second,
     * Enkidu 120 or 240 seconds, cost 25,000 or 50,000, 1 to 8 gates, no shield wall, sky gate or
     * staff gate, and damage floor 25 or 50 when mastered.
     */
    BABYLON(27, 1, 1, 25_000.0, 5_000.0, 120, 240, 25_000.0, 50_000.0, 1, 8, false, false, false, 25f, 50f),
    LORD_OF_TREASURES(45, 1, 1, 25_000.0, 5_000.0, 240, 480, 50_000.0, 50_000.0, 1, 12, true, true, false, 100f, 150f),
    KING_OF_URUK(20, 1, 1, 25_000.0, 5_000.0, 240, 480, 50_000.0, 50_000.0, 1, 16, true, true, true, 200f, 250f),
    GOD_OF_MYTH(162, 1, 1, 25_000.0, 5_000.0, 240, 480, 50_000.0, 50_000.0, 1, 28, true, true, true, 350f, 500f);

    /**
     * Base slot count; callers that take mastery into account go through storehouseSlots(boolean).
     */
    public final int storehouseSlots;
    public final int storehouseStackSize;
    public final int storehousePages;
    public final double gateInitialMp;
    public final double gateDrainPerSecond;
    public final int enkiduDurationSec;
    public final int enkiduDurationMasteredSec;
    public final double enkiduCost;
    public final double enkiduCostUltimate;
    public final int minGateCount;
    /**
     * Used as the gate pool size no matter what the storehouse holds.
     */
    public final int maxGateCount;
    public final boolean shieldWall;
    public final boolean skyGate;
    /** Whether the staff gate is available. */
    public final boolean staffGate;
    public final float minGateDamage;
    /** Minimum gate damage when mastered. */
    public final float minGateDamageMastered;

    /**
     * Only BABYLON (27 to 36) and LORD_OF_TREASURES (45 to 54) grow on mastery; KING_OF_URUK and
     * GOD_OF_MYTH keep their base count.
     */
    public int storehouseSlots(boolean mastered) {
        if (mastered) {
            if (this == BABYLON) {
                return 36;
            }
            if (this == LORD_OF_TREASURES) {
                return 54;
            }
        }
        return storehouseSlots;
    }

    GilgameshTier(int storehouseSlots, int storehouseStackSize, int storehousePages,
                  double gateInitialMp, double gateDrainPerSecond,
                  int enkiduDurationSec, int enkiduDurationMasteredSec,
                  double enkiduCost, double enkiduCostUltimate,
                  int minGateCount, int maxGateCount,
                  boolean shieldWall, boolean skyGate, boolean staffGate,
                  float minGateDamage, float minGateDamageMastered) {
        this.storehouseSlots = storehouseSlots;
        this.storehouseStackSize = storehouseStackSize;
        this.storehousePages = storehousePages;
        this.gateInitialMp = gateInitialMp;
        this.gateDrainPerSecond = gateDrainPerSecond;
        this.enkiduDurationSec = enkiduDurationSec;
        this.enkiduDurationMasteredSec = enkiduDurationMasteredSec;
        this.enkiduCost = enkiduCost;
        this.enkiduCostUltimate = enkiduCostUltimate;
        this.minGateCount = minGateCount;
        this.maxGateCount = maxGateCount;
        this.shieldWall = shieldWall;
        this.skyGate = skyGate;
        this.staffGate = staffGate;
        this.minGateDamage = minGateDamage;
        this.minGateDamageMastered = minGateDamageMastered;
    }

    /**
     * BABYLON gives 4, GOD_OF_MYTH 10, and LORD_OF_TREASURES and KING_OF_URUK 9.
     */
    public int goldenRuleLuckLevel() {
        return switch (this) {
            case BABYLON -> 4;
            case GOD_OF_MYTH -> 10;
            default -> 9;
        };
    }
}
