// Stand-in for Tensura's AntiSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class AntiSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public AntiSkill() { super(SkillType.UNIQUE); }
}
