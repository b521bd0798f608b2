// Stand-in for Tensura's MagicAuraSkill: an aura of magic; its config group is ExtraSkillConfig.MagicAura.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class MagicAuraSkill extends Skill {
    public static final ExtraSkillConfig.MagicAura CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).MagicAura;

    public MagicAuraSkill() { super(SkillType.EXTRA); }
}
