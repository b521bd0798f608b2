// Stand-in for Tensura's DegenerateSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class DegenerateSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public DegenerateSkill() { super(SkillType.UNIQUE); }
}
