// Stand-in for Tensura's ResearcherSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class ResearcherSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public ResearcherSkill() { super(SkillType.UNIQUE); }
}
