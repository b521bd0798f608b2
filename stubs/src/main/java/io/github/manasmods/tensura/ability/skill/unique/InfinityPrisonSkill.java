// Stand-in for Tensura's InfinityPrisonSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class InfinityPrisonSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public InfinityPrisonSkill() { super(SkillType.UNIQUE); }
}
