// Stand-in for Tensura's SkillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class SkillConfig extends ManasConfig {
    public Learning Learning = new Learning();
    public Mastery Mastery = new Mastery();

    @Override public String getFileName() { return "tensura/ability/skillconfig"; }

    public static class Learning extends ManasSubConfig {
    }

    public static class Mastery extends ManasSubConfig {
    }
}
