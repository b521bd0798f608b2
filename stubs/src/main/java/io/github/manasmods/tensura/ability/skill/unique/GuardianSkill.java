// Stand-in for Tensura's GuardianSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class GuardianSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public GuardianSkill() { super(SkillType.UNIQUE); }
}
