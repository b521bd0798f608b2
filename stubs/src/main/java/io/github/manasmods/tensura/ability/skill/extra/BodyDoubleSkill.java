// Stand-in for Tensura's BodyDoubleSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class BodyDoubleSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public BodyDoubleSkill() { super(SkillType.EXTRA); }
}
