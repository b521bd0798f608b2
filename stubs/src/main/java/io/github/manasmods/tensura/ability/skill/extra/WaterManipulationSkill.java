// Stand-in for Tensura's WaterManipulationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class WaterManipulationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public WaterManipulationSkill() { super(SkillType.EXTRA); }
}
