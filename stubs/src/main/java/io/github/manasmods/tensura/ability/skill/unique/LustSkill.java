// Stand-in for Tensura's LustSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class LustSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public LustSkill() { super(SkillType.UNIQUE); }
}
