// Stand-in for Tensura's LawManipulationSkill: manipulation of laws (cleansing effects); its config group is ExtraSkillConfig.LawManipulation.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class LawManipulationSkill extends Skill {
    public static final ExtraSkillConfig.LawManipulation CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).LawManipulation;

    public LawManipulationSkill() { super(SkillType.EXTRA); }
}
