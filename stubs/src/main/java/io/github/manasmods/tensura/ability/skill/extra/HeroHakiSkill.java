// Stand-in for Tensura's HeroHakiSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class HeroHakiSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public HeroHakiSkill() { super(SkillType.EXTRA); }
}
