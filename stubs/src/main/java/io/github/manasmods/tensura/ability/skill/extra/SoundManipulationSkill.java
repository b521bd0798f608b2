// Stand-in for Tensura's SoundManipulationSkill: manipulation of sound; its config group is ExtraSkillConfig.SoundManipulation.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class SoundManipulationSkill extends Skill {
    public static final ExtraSkillConfig.SoundManipulation CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).SoundManipulation;

    public SoundManipulationSkill() { super(SkillType.EXTRA); }
}
