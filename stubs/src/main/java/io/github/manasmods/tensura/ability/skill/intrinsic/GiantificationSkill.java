// Stand-in for Tensura's GiantificationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.intrinsic;

public class GiantificationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public GiantificationSkill() { super(SkillType.INTRINSIC); }
}
