// Stand-in for Tensura's RangedBarrierSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.common;

public class RangedBarrierSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public RangedBarrierSkill() { super(SkillType.COMMON); }
}
