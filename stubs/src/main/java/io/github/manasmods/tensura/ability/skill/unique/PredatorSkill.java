// Stand-in for Tensura's PredatorSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class PredatorSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public PredatorSkill() { super(SkillType.UNIQUE); }
}
