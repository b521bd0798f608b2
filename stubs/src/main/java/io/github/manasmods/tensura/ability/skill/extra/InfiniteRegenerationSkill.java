// Stand-in for Tensura's InfiniteRegenerationSkill: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.skill.extra;

public class InfiniteRegenerationSkill extends io.github.manasmods.tensura.ability.skill.Skill {
    public InfiniteRegenerationSkill() { super(SkillType.EXTRA); }
}
