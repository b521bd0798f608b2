// Stand-in for Tensura's ReincarnationConfig: config values with their defaults.
package io.github.manasmods.tensura.config;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import java.util.List;

public class ReincarnationConfig extends ManasConfig {
    public Races Races = new Races();
    public Skills Skills = new Skills();

    @Override public String getFileName() { return "tensura/reincarnationconfig"; }

    public static class Races extends ManasSubConfig {
        public List<String> startingRaces = List.of();
        public List<String> randomRaces = List.of();
        public List<String> reincarnationRaces = List.of();
        public List<String> reincarnationRandomRaces = List.of();
        public List<String> reincarnationRacesMastered = List.of();
        public List<String> reincarnationRandomRacesMastered = List.of();
    }

    public static class Skills extends ManasSubConfig {
        public List<String> startingSkills = List.of();
        public List<String> secondSkills = List.of();
    }
}
