/*
 * Links the Gluttony personality to Beelzebuth as its base skill through the ManasCompanionSkill
 * hooks egoId and baseSkillIds. Each tickBonus builds a corrosion DamageSource from the base skill
 * instance and applies both a normal hurt and a direct spiritual hurt to every entity in range.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Manas — Gluttony body, Beelzebuth base. Each bonus tick every living non-ally within 12 blocks
 * takes 500 corrosion damage and 500 direct spiritual damage.
 */
public class GluttonyManasSkill extends ManasCompanionSkill {

    /**
     * The bounding box is inflated by this amount on every side, so the area is a box and its
     * corners reach farther than 12 blocks.
     */
    private static final int AURA_RADIUS = 12;
    private static final int AURA_INTERVAL_TICKS = 10;
    private static final float AURA_DAMAGE = 50f;
    private static final float AURA_PULSES = 10f;

    @Override
    protected ResourceLocation egoId() { return PersonalityRegistry.GLUTTONY.getId(); }

    @Override
    protected ResourceLocation[] baseSkillIds() { return new ResourceLocation[]{UltimateSkills.BEELZEBUTH.getId()}; }

    @Override
    protected void tickBonus(ManasSkillInstance manasInstance, LivingEntity performer, ManasSkillInstance base) {
        // If the base skill is not a Tensura Skill, no damage source can be created, and the tick
        // does nothing.
        if (!(base.getSkill() instanceof Skill baseSkill)) return;

        DamageSource src = baseSkill.createSource(base, performer,
                TensuraDamageTypes.CORROSION, 0);

        // The filter leaves out the performer, dead entities and anything allied to the performer.
        List<LivingEntity> nearby = performer.level().getEntitiesOfClass(LivingEntity.class,
                performer.getBoundingBox().inflate(AURA_RADIUS),
                e -> e != performer && e.isAlive() && !e.isAlliedTo(performer));

        for (LivingEntity target : nearby) {
            // Both hits land on each target in turn, so a target is damaged twice on every bonus
            // tick.
            target.hurt(src, 500.0F);
            TensuraDamageHelper.directSpiritualHurt(target, performer, 500.0F);
        }
    }
}
