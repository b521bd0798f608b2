/*
 * Mental aspect spell that, once fully charged, makes nearby non-allied mobs switch their target
 * to the caster. Cast time and magicule cost are fixed constants, not config values. On release it
 * checks charge and energy first, and only a cast that passes both taunts mobs, plays the sound,
 * grants mastery and starts a cooldown of 10 through the compat helper.
 */
package com.github.ixrotro.trnightmare.ability.magic.mental;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class MentalTauntMagic extends AspectualMagic {
    private static final int CAST_TIME = 60;
    private static final double MAGICULE_COST = 12000.0;

    public MentalTauntMagic() {
        super(AspectualType.MENTAL);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster, int castTime, int keyNumber, int mode) {
        int requiredCastTime = getCastingTime(instance, caster);
        // Releasing early, for example after 40 of 60 ticks, or lacking energy returns here with
        // no taunt, mastery or cooldown.
        if (castTime < requiredCastTime || EnergyHelper.isOutOfEnergy(caster, instance, mode))
            return;

        // Force all nearby non-allied mobs to target the caster.
        int radius = 12;
        // inflate(12) widens the caster's box by 12 on every side, so the area is a box, not a
        // sphere. The filter drops the caster itself when it is a Mob, as well as dead mobs and
        // allies.
        for (Mob mob : caster.level().getEntitiesOfClass(
                Mob.class,
                caster.getBoundingBox().inflate(radius),
                mob -> mob != caster && mob.isAlive() && !mob.isAlliedTo(caster))) {
            mob.setTarget(caster);
        }

        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);

        instance.addMasteryPoint(caster);
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

}
