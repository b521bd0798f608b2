/*
 * A wind aspect spell that dashes the caster forward and upward along the look direction once the
 * cast is released. It also reverses every live projectile within six blocks. All of the work
 * happens in onRelease, and only when the hold reached the casting time and the caster has energy
 * left. Cast time and cost are fixed constants. A successful dash grants mastery and sets a
 * cooldown of 2 through the compat helper.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public class SkyDashMagic extends AspectualMagic {
    private static final int CAST_TIME = 40;
    private static final double MAGICULE_COST = 1500.0D;

    public SkyDashMagic() {
        super(AspectualType.WIND);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int leftRight, int stage) {
        // A release that is too early or lacks energy does nothing at all: no dash, no mastery and
        // no cooldown.
        if (ticksHeld >= this.getCastingTime(instance, entity) && !EnergyHelper.isOutOfEnergy(entity, instance, stage)) {
            Vec3 look = entity.getLookAngle().normalize();
            // The vertical part is raised to at least 0.2 before renormalising, so every dash
            // climbs. Looking straight down, (0, -1, 0) becomes (0, 0.2, 0) and then (0, 1, 0), a
            // pure upward dash.
            Vec3 direction = new Vec3(look.x, Math.max(0.2D, look.y), look.z).normalize();
            Vec3 current = entity.getDeltaMovement();
            double forwardBoost = entity.onGround() ? 1.35D : 1.1D;
            double upwardBoost = entity.onGround() ? 0.75D : 0.45D;
            // A quarter of the existing horizontal speed and 35% of any upward speed are kept,
            // while downward speed is dropped. For example, on the ground from rest facing level
            // along +x, direction is about (0.981, 0.196, 0), giving velocity of about (1.32,
            // 0.147, 0).
            entity.setDeltaMovement(current.x * 0.25D + direction.x * forwardBoost,
                    Math.max(current.y, 0.0D) * 0.35D + direction.y * upwardBoost,
                    current.z * 0.25D + direction.z * forwardBoost);
            // hasImpulse marks the new velocity for syncing. Resetting fallDistance stops the dash
            // from carrying fall damage built up before it.
            entity.hasImpulse = true;
            entity.fallDistance = 0.0F;
            // Reflect nearby projectiles back along their path
            for (Projectile projectile : entity.level().getEntitiesOfClass(Projectile.class, entity.getBoundingBox().inflate(6.0D), Entity::isAlive)) {
                projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-1.0D));
            }
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_WIND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            instance.addMasteryPoint(entity);
            SkillInstanceCompat.setCooldownForInstance(instance, 2);
        }
    }
}
