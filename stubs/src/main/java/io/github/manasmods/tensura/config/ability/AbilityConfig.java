// Stand-in for Tensura's AbilityConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import java.util.List;

public class AbilityConfig extends ManasConfig {
    public List<String> battlewillManualList = List.of();
    public Mastery Mastery = new Mastery();
    public Learning Learning = new Learning();
    public Misc Misc = new Misc();

    @Override public String getFileName() { return "tensura/ability/abilityconfig"; }

    public static class Mastery extends ManasSubConfig {
        public int masteryPoint = 20;
        public int masteryHoldTick = 20;
    }

    public static class Learning extends ManasSubConfig {
        public int learningPoint = 20;
    }

    public static class Misc extends ManasSubConfig {
        public int severanceRemoveSec = 20;
    }
}
