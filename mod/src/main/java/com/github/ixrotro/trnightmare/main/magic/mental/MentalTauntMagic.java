/*
 * Mental-aspect taunt: when a cast held for at least 60 ticks (three seconds at 20 ticks per
 * second) is released and EnergyHelper reports enough energy, every living mob near the caster
 * that is not allied to it is made to target the caster. A sound then plays, a mastery point is
 * given and a cooldown of 10 is set.
 */
package com.github.ixrotro.trnightmare.main.magic.mental;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class MentalTauntMagic extends AspectualMagic {
    private static final int CAST_TIME = 20 * 3;
    private static final double MAGICULE_COST = 12000;

    public MentalTauntMagic() {
        super(AspectualType.MENTAL);
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing early does nothing: no mastery point, no cooldown.
        if (heldTicks < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        int range = 12;
        // inflate(12) widens the caster's bounding box by 12 blocks on each side. The filter drops
        // the caster, dead mobs and allies, so the remaining mobs switch their target to the
        // caster.
        for (Mob mob : entity.level().getEntitiesOfClass(
                Mob.class,
                entity.getBoundingBox().inflate(range),
                m -> m != entity && m.isAlive() && !m.isAlliedTo(entity))) {
            mob.setTarget(entity);
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(entity);
        // The cooldown is set only after a full cast. A release that fails either check above
        // leaves the skill ready again.
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }
}
