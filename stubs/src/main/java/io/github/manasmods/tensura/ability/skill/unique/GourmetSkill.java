// Stand-in for Tensura's GourmetSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.unique;

public class GourmetSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public GourmetSkill() { super(SkillType.UNIQUE); }
}
