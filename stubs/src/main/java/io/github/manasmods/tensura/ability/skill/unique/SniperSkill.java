// Stand-in for Tensura's SniperSkill: long-range shots; its config group is UniqueSkillConfig.Sniper.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

public class SniperSkill extends Skill {
    public static final UniqueSkillConfig.Sniper CONFIG = ConfigRegistry.getConfig(UniqueSkillConfig.class).Sniper;

    public SniperSkill() { super(SkillType.UNIQUE); }
}
