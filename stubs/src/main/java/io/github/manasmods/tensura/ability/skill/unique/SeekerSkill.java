// Stand-in for Tensura's SeekerSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class SeekerSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public SeekerSkill() { super(SkillType.UNIQUE); }
}
