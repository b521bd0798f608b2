/*
 * A close-range blood spell that hits the entity the caster is looking at within 6 blocks and
 * heals the caster. If the target dies, the spell copies the target's resistance skills to the
 * caster. A cast needs a full charge, energy and a living target. It then plays a burp sound, adds
 * mastery and sets a cooldown of 10.
 */
package com.github.ixrotro.trnightmare.main.magic.blood;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Point-blank (6 block raycast) drain/consume: deals magic damage and heals the caster for the
 * damage, capped at the target's pre-hit HP. If the strike kills the target, every learned skill
 * on the target of type RESISTANCE with mastery >= 0.0 is learned by the caster.
 */
public class DevourMagic extends AspectualMagic {

    private static final int    CAST_TIME   = 60;
    private static final double MAGICULE_COST = 20_000.0D;
    private static final float  DAMAGE      = 150.0F;
    private static final double RANGE       = 6.0D;

    public DevourMagic() {
        super(AspectualType.MISC);
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeInt) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity,
                          int ticksHeld, int castingSlot, int modeInt) {
        if (ticksHeld < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, modeInt)) return;

        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, RANGE, true);
        // With no target, or a dead one, the cast is dropped before any damage, mastery or
        // cooldown.
        if (target == null || !target.isAlive()) return;

        // Health is read before hurt() because afterwards it already reflects the damage, and the
        // heal cap needs the old value.
        float preHp = target.getHealth();
        DamageSource source = this.createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, modeInt);
        boolean hit = target.hurt(source, DAMAGE);

        // The heal depends on the fixed 150 and the pre-hit HP, not on the damage actually taken
        // after reductions. A 40 HP target heals 40, while a 400 HP target heals 150.
        float healAmount = Math.min(DAMAGE, preHp);
        // No heal is given when hurt() rejects the hit.
        if (hit) entity.heal(healAmount);

        // Death is checked after the hit, so only a target left dead at this point gives up its
        // resistance skills.
        if (!target.isAlive()) {
            for (ManasSkillInstance theirs : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                if (theirs.getSkill() instanceof Skill s
                        && s.getType() == Skill.SkillType.RESISTANCE
                        && theirs.getMastery() >= 0.0D) {
                    LegacySkillHelper.learnSkill(entity, theirs.getSkill());
                }
            }
        }

        entity.level().playSound(null,
                entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }
}
