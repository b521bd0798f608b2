package com.github.ixrotro.trnightmare.race;

/**
 * The race package's name for {@link com.github.ixrotro.trnightmare.main.races.NightmareRaceStats}: the
 * same stat row, so races of either package share one stats type.
 */
public class NightmareRaceStats extends com.github.ixrotro.trnightmare.main.races.NightmareRaceStats {
    public NightmareRaceStats(double minAura, double maxAura, double minMagicule, double maxMagicule, double size,
                              double maxHealth, double maxSpiritualHealth, double attack, double attackSpeed,
                              double knockbackResistance, double movementSpeed, double swimSpeed) {
        super(minAura, maxAura, minMagicule, maxMagicule, size, maxHealth, maxSpiritualHealth, attack, attackSpeed,
                knockbackResistance, movementSpeed, swimSpeed);
    }
}
