// Stand-in for Tensura's GluttonySkill: predation of targets; its config group is UniqueSkillConfig.Gluttony.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

public class GluttonySkill extends Skill {
    public static final UniqueSkillConfig.Gluttony CONFIG = ConfigRegistry.getConfig(UniqueSkillConfig.class).Gluttony;

    public GluttonySkill() { super(SkillType.UNIQUE); }
}
