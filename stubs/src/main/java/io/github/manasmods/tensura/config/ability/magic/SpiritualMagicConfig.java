// Stand-in for Tensura's SpiritualMagicConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.magic;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class SpiritualMagicConfig extends ManasConfig {
    public SolarBeam SolarBeam = new SolarBeam();

    @Override public String getFileName() { return "tensura/ability/magic/spiritualmagicconfig"; }

    public static class SolarBeam extends ManasSubConfig {
        public double damage = 1.0;
        public double range = 1.0;
        public int castTime = 20;
    }
}
