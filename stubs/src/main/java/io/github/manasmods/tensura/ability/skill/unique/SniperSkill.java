// Stand-in for Tensura's SniperSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class SniperSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public SniperSkill() { super(SkillType.UNIQUE); }
}
