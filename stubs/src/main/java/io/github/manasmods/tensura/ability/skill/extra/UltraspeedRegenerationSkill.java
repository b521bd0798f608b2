// Stand-in for Tensura's UltraspeedRegenerationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class UltraspeedRegenerationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public UltraspeedRegenerationSkill() { super(SkillType.EXTRA); }
}
