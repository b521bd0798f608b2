// Stand-in for Tensura's ChosenOneSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class ChosenOneSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public ChosenOneSkill() { super(SkillType.UNIQUE); }
}
