// Stand-in for Tensura's SpatialDominationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class SpatialDominationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public SpatialDominationSkill() { super(SkillType.EXTRA); }
}
