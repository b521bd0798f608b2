// Stand-in for Tensura's CreatorSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class CreatorSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public CreatorSkill() { super(SkillType.UNIQUE); }
}
