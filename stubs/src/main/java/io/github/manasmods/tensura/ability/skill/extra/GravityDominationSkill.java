// Stand-in for Tensura's GravityDominationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class GravityDominationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public GravityDominationSkill() { super(SkillType.EXTRA); }
}
