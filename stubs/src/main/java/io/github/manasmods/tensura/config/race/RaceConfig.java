// Stand-in for Tensura's RaceConfig: config values with their defaults.
package io.github.manasmods.tensura.config.race;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class RaceConfig extends ManasConfig {
    public Default Default = new Default();

    @Override public String getFileName() { return "tensura/race/raceconfig"; }

    public static class Default extends ManasSubConfig {
    }
}
