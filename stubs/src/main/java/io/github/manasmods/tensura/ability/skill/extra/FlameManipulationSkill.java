// Stand-in for Tensura's FlameManipulationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class FlameManipulationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public FlameManipulationSkill() { super(SkillType.EXTRA); }
}
