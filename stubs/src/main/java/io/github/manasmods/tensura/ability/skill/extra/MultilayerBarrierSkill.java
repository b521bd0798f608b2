// Stand-in for Tensura's MultilayerBarrierSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class MultilayerBarrierSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public MultilayerBarrierSkill() { super(SkillType.EXTRA); }
}
