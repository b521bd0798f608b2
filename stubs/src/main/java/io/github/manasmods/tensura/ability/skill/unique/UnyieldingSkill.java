// Stand-in for Tensura's UnyieldingSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class UnyieldingSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public UnyieldingSkill() { super(SkillType.UNIQUE); }
}
