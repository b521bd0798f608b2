// Stand-in for Tensura's WaterBladeSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.common;

public class WaterBladeSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public WaterBladeSkill() { super(SkillType.COMMON); }
}
