// Stand-in for Tensura's HumanConfig: config values with their defaults.
package io.github.manasmods.tensura.config.race;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class HumanConfig extends ManasConfig {
    public Human Human = new Human();
    public EnlightenedHuman EnlightenedHuman = new EnlightenedHuman();
    public HumanSaint HumanSaint = new HumanSaint();
    public DivineHuman DivineHuman = new DivineHuman();

    @Override public String getFileName() { return "tensura/race/humanconfig"; }

    public static class Human extends RaceConfig.Default {
        public double epRequirement = 100000.0;
    }

    public static class EnlightenedHuman extends RaceConfig.Default {
        public double epRequirement = 100000.0;
    }

    public static class HumanSaint extends RaceConfig.Default {
        public double epRequirement = 100000.0;
    }

    public static class DivineHuman extends RaceConfig.Default {
        public double epRequirement = 100000.0;
    }
}
