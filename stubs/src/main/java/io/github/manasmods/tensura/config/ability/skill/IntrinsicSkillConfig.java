// Stand-in for Tensura's IntrinsicSkillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class IntrinsicSkillConfig extends ManasConfig {
    public Charm Charm = new Charm();

    @Override public String getFileName() { return "tensura/ability/skill/intrinsicskillconfig"; }

    public static class Charm extends ManasSubConfig {
    }
}
