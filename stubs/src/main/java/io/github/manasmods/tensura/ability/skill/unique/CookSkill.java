// Stand-in for Tensura's CookSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class CookSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public CookSkill() { super(SkillType.UNIQUE); }
}
