// Stand-in for Tensura's PossessionSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.intrinsic;

public class PossessionSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public PossessionSkill() { super(SkillType.INTRINSIC); }
}
