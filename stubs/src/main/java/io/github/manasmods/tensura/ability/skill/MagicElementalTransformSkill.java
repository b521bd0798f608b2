// Stand-in for Tensura's MagicElementalTransformSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill;

public class MagicElementalTransformSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public MagicElementalTransformSkill() { super(SkillType.EXTRA); }
}
