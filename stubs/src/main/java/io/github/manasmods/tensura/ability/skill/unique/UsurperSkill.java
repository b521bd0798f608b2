// Stand-in for Tensura's UsurperSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class UsurperSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public UsurperSkill() { super(SkillType.UNIQUE); }
}
