// Stand-in for Tensura's CharmSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.intrinsic;

public class CharmSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public CharmSkill() { super(SkillType.INTRINSIC); }
}
