// Stand-in for Tensura's SelfRegenerationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.common;

public class SelfRegenerationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public SelfRegenerationSkill() { super(SkillType.COMMON); }
}
