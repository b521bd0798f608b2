// Stand-in for Tensura's SpatialMotionSkill: an extra skill that moves its user through space.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;

public class SpatialMotionSkill extends io.github.manasmods.tensura.ability.skill.Skill implements ISpatialMovement {
    public SpatialMotionSkill() { super(SkillType.EXTRA); }
}
