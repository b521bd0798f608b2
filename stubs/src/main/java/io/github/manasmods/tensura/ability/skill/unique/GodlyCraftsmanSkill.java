// Stand-in for Tensura's GodlyCraftsmanSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class GodlyCraftsmanSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public GodlyCraftsmanSkill() { super(SkillType.UNIQUE); }
}
