// Stand-in for Tensura's GiantConfig: config values with their defaults.
package io.github.manasmods.tensura.config.race;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class GiantConfig extends ManasConfig {
    public AncientGiant AncientGiant = new AncientGiant();

    @Override public String getFileName() { return "tensura/race/giantconfig"; }

    public static class AncientGiant extends ManasSubConfig {
        public int debrisRequirement = 20;
    }
}
