// Stand-in for Tensura's HakiSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class HakiSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public HakiSkill() { super(SkillType.EXTRA); }
}
