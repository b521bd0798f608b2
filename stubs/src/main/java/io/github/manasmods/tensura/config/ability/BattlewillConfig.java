// Stand-in for Tensura's BattlewillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class BattlewillConfig extends ManasConfig {
    public MagicBullet MagicBullet = new MagicBullet();
    public MaximumMagicBullet MaximumMagicBullet = new MaximumMagicBullet();
    public OgreSwordCannon OgreSwordCannon = new OgreSwordCannon();
    public DarkEightPalms DarkEightPalms = new DarkEightPalms();

    @Override public String getFileName() { return "tensura/ability/battlewillconfig"; }

    public static class MagicBullet extends ManasSubConfig {
        public double maxMultiplier = 1.0;
        public double maxMultiplierMastered = 1.0;
    }

    public static class MaximumMagicBullet extends ManasSubConfig {
        public double maxMultiplier = 1.0;
        public double maxMultiplierMastered = 1.0;
    }

    public static class OgreSwordCannon extends ManasSubConfig {
        public double maxMultiplier = 1.0;
        public double maxMultiplierMastered = 1.0;
    }

    public static class DarkEightPalms extends ManasSubConfig {
        public double maxMultiplier = 1.0;
        public double maxMultiplierMastered = 1.0;
    }
}
