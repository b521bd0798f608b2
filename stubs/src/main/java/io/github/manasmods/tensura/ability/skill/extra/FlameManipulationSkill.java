// Stand-in for Tensura's FlameManipulationSkill: manipulation of flames; its config group is ExtraSkillConfig.FlameManipulation.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class FlameManipulationSkill extends Skill {
    public static final ExtraSkillConfig.FlameManipulation CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).FlameManipulation;

    public FlameManipulationSkill() { super(SkillType.EXTRA); }
}
