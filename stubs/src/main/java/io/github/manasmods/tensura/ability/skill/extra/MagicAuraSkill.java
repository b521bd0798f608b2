// Stand-in for Tensura's MagicAuraSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class MagicAuraSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public MagicAuraSkill() { super(SkillType.EXTRA); }
}
