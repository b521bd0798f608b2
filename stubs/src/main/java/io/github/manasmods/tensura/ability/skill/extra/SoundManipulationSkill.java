// Stand-in for Tensura's SoundManipulationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class SoundManipulationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public SoundManipulationSkill() { super(SkillType.EXTRA); }
}
