// Stand-in for Tensura's DemonLordHakiSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class DemonLordHakiSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public DemonLordHakiSkill() { super(SkillType.EXTRA); }
}
