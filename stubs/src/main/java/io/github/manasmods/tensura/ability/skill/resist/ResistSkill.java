// Stand-in for Tensura's ResistSkill: a resistance or nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ResistSkill extends Skill {
    public enum ResistType { RESISTANCE, NULLIFICATION }

    private final ResistType resistType;

    public ResistSkill(ResistType resistType) { this(SkillType.RESISTANCE, resistType); }
    public ResistSkill(SkillType type, ResistType resistType) { super(type); this.resistType = resistType; }

    public ResistType getResistType() { return resistType; }
    public int getLearningPointRequirement() { return resistType == ResistType.NULLIFICATION ? 200 : 100; }
    public boolean isDamageResisted(LivingEntity entity, DamageSource source, ManasSkillInstance instance) { return false; }
    public static boolean isNullificationDisabled(LivingEntity entity) { return false; }
}
