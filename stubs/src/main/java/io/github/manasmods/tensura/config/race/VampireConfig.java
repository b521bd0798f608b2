// Stand-in for Tensura's VampireConfig: config values with their defaults.
package io.github.manasmods.tensura.config.race;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class VampireConfig extends ManasConfig {
    public Vampire Vampire = new Vampire();
    public VampireOvercomer VampireOvercomer = new VampireOvercomer();
    public VampireLord VampireLord = new VampireLord();
    public DivineVampire DivineVampire = new DivineVampire();

    @Override public String getFileName() { return "tensura/race/vampireconfig"; }

    public static class Vampire extends RaceConfig.Default {
        public double epRequirement = 100000.0;
    }

    public static class VampireOvercomer extends RaceConfig.Default {
        public double epRequirement = 100000.0;
    }

    public static class VampireLord extends RaceConfig.Default {
        public double epRequirement = 100000.0;
    }

    public static class DivineVampire extends RaceConfig.Default {
        public double epRequirement = 100000.0;
    }
}
