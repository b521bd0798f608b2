// Stand-in for Tensura's AspectualMagicConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.magic;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class AspectualMagicConfig extends ManasConfig {
    public SpatialStorage SpatialStorage = new SpatialStorage();
    public Explosion Explosion = new Explosion();

    @Override public String getFileName() { return "tensura/ability/magic/aspectualmagicconfig"; }

    public static class SpatialStorage extends ManasSubConfig {
        public int spatialSlots = 20;
        public int spatialStack = 20;
        public int spatialStackMastered = 20;
    }

    public static class Explosion extends ManasSubConfig {
        public double magiculeCost = 1.0;
        public double damage = 1.0;
        public double radius = 1.0;
        public int maxLevel = 20;
        public int maxLevelMastered = 20;
        public int maxLevelTrap = 20;
    }
}
