// Stand-in for Tensura's ExtraSkillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class ExtraSkillConfig extends ManasConfig {
    public DemonLordHaki DemonLordHaki = new DemonLordHaki();
    public SacredHaki SacredHaki = new SacredHaki();
    public SpatialManipulation SpatialManipulation = new SpatialManipulation();
    public ThoughtAcceleration ThoughtAcceleration = new ThoughtAcceleration();
    public UltraInstinct UltraInstinct = new UltraInstinct();

    @Override public String getFileName() { return "tensura/ability/skill/extraskillconfig"; }

    public static class DemonLordHaki extends ManasSubConfig {
    }

    public static class SacredHaki extends ManasSubConfig {
    }

    public static class SpatialManipulation extends ManasSubConfig {
    }

    public static class ThoughtAcceleration extends ManasSubConfig {
    }

    public static class UltraInstinct extends ManasSubConfig {
    }
}
