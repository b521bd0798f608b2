// Stand-in for Tensura's LawManipulationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class LawManipulationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public LawManipulationSkill() { super(SkillType.EXTRA); }
}
