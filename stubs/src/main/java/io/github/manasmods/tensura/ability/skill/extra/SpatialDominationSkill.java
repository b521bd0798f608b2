// Stand-in for Tensura's SpatialDominationSkill: domination of space; its config group is ExtraSkillConfig.SpatialManipulation.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class SpatialDominationSkill extends Skill {
    public static final ExtraSkillConfig.SpatialManipulation CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).SpatialManipulation;

    public SpatialDominationSkill() { super(SkillType.EXTRA); }
}
