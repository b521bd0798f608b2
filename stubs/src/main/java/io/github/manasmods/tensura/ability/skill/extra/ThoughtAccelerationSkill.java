// Stand-in for Tensura's ThoughtAccelerationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class ThoughtAccelerationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public ThoughtAccelerationSkill() { super(SkillType.EXTRA); }
}
