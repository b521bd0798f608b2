// Stand-in for Tensura's PrideSkill: a unique skill that holds other skills' modes as its sub-abilities.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;

public class PrideSkill extends io.github.manasmods.tensura.ability.skill.Skill implements ISubAbilityModeHolder {
    public PrideSkill() { super(SkillType.UNIQUE); }
}
