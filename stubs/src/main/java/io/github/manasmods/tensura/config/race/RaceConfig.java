// Stand-in for Tensura's RaceConfig: race-wide numbers and the per-race stat group (Default).
package io.github.manasmods.tensura.config.race;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class RaceConfig extends ManasConfig {
    public int epToSoulRate = 10;
    public int daemonEssenceRequirement = 0, holyEssenceRequirement = 0, ancientDebrisRequirement = 0, zaneBloodRequirement = 0;

    @Override public String getFileName() { return "tensura/race/race"; }

    public int getDaemonEssenceRequirement() { return daemonEssenceRequirement; }
    public int getHolyEssenceRequirement() { return holyEssenceRequirement; }
    public int getAncientDebrisRequirement() { return ancientDebrisRequirement; }
    public int getZaneBloodRequirement() { return zaneBloodRequirement; }

    /** The stats one race grants: energy ranges and attribute bonuses. */
    public static class Default extends ManasSubConfig {
        public double minAura = 100, maxAura = 200, minMagicule = 100, maxMagicule = 200;
        public double size = 1.0, maxHealth = 0, maxSpiritualHealth = 20, attack = 0, attackSpeed = 0, knockbackResistance = 0, movementSpeed = 0, swimSpeed = 0;

        public double getMinAura() { return minAura; }
        public double getMaxAura() { return maxAura; }
        public double getMinMagicule() { return minMagicule; }
        public double getMaxMagicule() { return maxMagicule; }
        public double getSize() { return size; }
        public double getMaxHealth() { return maxHealth; }
        public double getMaxSpiritualHealth() { return maxSpiritualHealth; }
        public double getAttack() { return attack; }
        public double getAttackSpeed() { return attackSpeed; }
        public double getKnockbackResistance() { return knockbackResistance; }
        public double getMovementSpeed() { return movementSpeed; }
        public double getSwimSpeed() { return swimSpeed; }
    }
}
