// Stand-in for Tensura's MagicJammingSkill: jamming of magic; its config group is ExtraSkillConfig.MagicJamming.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class MagicJammingSkill extends Skill {
    public static final ExtraSkillConfig.MagicJamming CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).MagicJamming;

    public MagicJammingSkill() { super(SkillType.EXTRA); }
}
