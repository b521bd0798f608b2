// Stand-in for Tensura's TitanificationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.intrinsic;

public class TitanificationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public TitanificationSkill() { super(SkillType.INTRINSIC); }
}
