// Stand-in for Tensura's MercilessSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class MercilessSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public MercilessSkill() { super(SkillType.UNIQUE); }
}
