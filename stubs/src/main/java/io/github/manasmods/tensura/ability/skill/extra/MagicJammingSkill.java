// Stand-in for Tensura's MagicJammingSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class MagicJammingSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public MagicJammingSkill() { super(SkillType.EXTRA); }
}
