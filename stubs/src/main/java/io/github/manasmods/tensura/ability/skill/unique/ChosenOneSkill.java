// Stand-in for Tensura's ChosenOneSkill: blesses allies and commands others with charisma.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;

public class ChosenOneSkill extends Skill {
    public static final UniqueSkillConfig.ChosenOne CONFIG = ConfigRegistry.getConfig(UniqueSkillConfig.class).ChosenOne;

    public ChosenOneSkill() { super(SkillType.UNIQUE); }

    /** Charisma works on targets with less EP than the user. */
    public static boolean canApplyCharisma(LivingEntity user, LivingEntity target) { return target != user && EnergyHelper.getMaxEP(target) < EnergyHelper.getMaxEP(user); }
}
