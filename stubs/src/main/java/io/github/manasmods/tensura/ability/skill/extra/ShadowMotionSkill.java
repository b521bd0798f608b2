// Stand-in for Tensura's ShadowMotionSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class ShadowMotionSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public ShadowMotionSkill() { super(SkillType.EXTRA); }
}
