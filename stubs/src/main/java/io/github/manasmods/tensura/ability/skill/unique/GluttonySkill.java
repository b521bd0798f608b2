// Stand-in for Tensura's GluttonySkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class GluttonySkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public GluttonySkill() { super(SkillType.UNIQUE); }
}
