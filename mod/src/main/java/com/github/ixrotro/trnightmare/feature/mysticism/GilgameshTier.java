package com.github.ixrotro.trnightmare.feature.mysticism;

/**
 * Gilgamesh skill tiers with their storehouse, gate and Enkidu stats.
 */
public enum GilgameshTier {
    /**
     * Arguments are positional and must follow the constructor's parameter order; the comments on
     * BABYLON name each one.
     */
    BABYLON(
            27,            // storehouseSlots (36 with Ability Mastery)
            1,             // storehouseStackSize
            1,             // storehousePages
            25000,         // gateInitialMp
            5000,         // gateDrainPerSecond
            120,           // enkiduDurationSec
            240,           // enkiduDurationMasteredSec
            25000,        // enkiduCost
            50000,        // enkiduCostUltimate
            1,             // minGateCount
            8,             // maxGateCount
            false,         // shieldWall
            false,         // skyGate
            false,         // staffGate
            25.0F,         // minGateDamage
            50.0F          // minGateDamageMastered
    ),
    LORD_OF_TREASURES(
            45,            // storehouseSlots (54 with Ability Mastery)
            1,
            1,
            25000,
            5000,
            240,           // double duration vs tier 1
            480,
            50000,
            50000,
            1,
            12,
            true,          // Shield Wall
            true,          // Sky Gate
            false,         // no staff gates
            100.0F,        // ~4× tier 1 base damage (25 → 100)
            150.0F
    ),
    /**
     * King of Uruk gets no mastery bonus, so it stays at 20 slots per page.
     */
    KING_OF_URUK(
            20,
            1,
            1,
            25000,
            5000,
            240,             // double duration vs tier 1
            480,
            50000,
            50000,
            1,
            16,
            true,           // Shield Wall
            true,           // Sky Gate
            true,           // staff gates
            200.0F,         // ~8× tier 1 base damage (25 → 200)
            250.0F
    ),
    /**
     * 162 slots per page across three pages, with no mastery bonus.
     */
    GOD_OF_MYTH(
            162,
            1,
            1,
            25000,
            5000,
            240,            // double duration vs tier 1
            480,
            50000,
            50000,
            1,
            28,
            true,           // Shield Wall
            true,           // Sky Gate
            true,           // staff gates
            350.0F,         // ~14× tier 1 base damage (25 → 350)
            500.0F
    );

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
    /** Hard ceiling of this tier for gates. */
    public final int maxGateCount;
    public final boolean shieldWall;
    public final boolean skyGate;
    public final boolean staffGate;
    /** Base damage for the lowest gate. */
    public final float minGateDamage;
    /** Base damage for the lowest gate with Ability Mastery. */
    public final float minGateDamageMastered;

    /** Storehouse slots; Babylon and Lord of Treasures gain 9 extra when mastered. */
    public int storehouseSlots(boolean mastered) {
        // 27 becomes 36 on Babylon and 45 becomes 54 on Lord of Treasures. Other tiers return the
        // base value unchanged.
        if (mastered) {
            if (this == BABYLON) {
                return storehouseSlots + 9;
            }
            if (this == LORD_OF_TREASURES) {
                return storehouseSlots + 9;
            }
        }
        return storehouseSlots;
    }

    GilgameshTier(
            int storehouseSlots,
            int storehouseStackSize,
            int storehousePages,
            double gateInitialMp,
            double gateDrainPerSecond,
            int enkiduDurationSec,
            int enkiduDurationMasteredSec,
            double enkiduCost,
            double enkiduCostUltimate,
            int minGateCount,
            int maxGateCount,
            boolean shieldWall,
            boolean skyGate,
            boolean staffGate,
            float minGateDamage,
            float minGateDamageMastered
    ) {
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

    /** Golden Rule luck level: Babylon lowest, God of Myth highest. */
    public int goldenRuleLuckLevel() {
        // Lord of Treasures and King of Uruk share a level. Only God of Myth gets the top value of
        // 10.
        return switch (this) {
            case BABYLON -> 4;
            case LORD_OF_TREASURES, KING_OF_URUK -> 9;
            case GOD_OF_MYTH -> 10;
        };
    }
}
