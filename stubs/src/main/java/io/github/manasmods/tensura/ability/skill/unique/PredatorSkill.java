// Stand-in for Tensura's PredatorSkill: predation and copying of magic; its config group is UniqueSkillConfig.Predator.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

public class PredatorSkill extends Skill {
    public static final UniqueSkillConfig.Predator CONFIG = ConfigRegistry.getConfig(UniqueSkillConfig.class).Predator;

    public PredatorSkill() { super(SkillType.UNIQUE); }
}
