/*
 * Fires a piercing light spear once the chant ends. cast reads the RadiantSpear config once,
 * places the launch point just ahead of and below the caster's eyes, and gets a direction from the
 * shared aim helper within the configured range. It then passes scaled pierce and burst damage,
 * plus burst radius, knockback, speed and range, to the spear entity's fire method. After that it
 * swings the main hand, plays two sounds at the caster and starts the cooldown. Cast time and cost
 * are read from config on each call.
 */
package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;
import com.github.ixrotro.trnightmare.entity.lumin.RadiantSpearEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Radiant Spear — fires a {@link RadiantSpearEntity} that pierces targets and bursts,
 * aimed through {@link LuminMagic#aimDirection}.
 */
public class RadiantSpearMagic extends ChantedLuminMagic {

    public RadiantSpearMagic() {
        super("radiant_spear");
    }

    private static NightmareLuminMagicConfig.RadiantSpear cfg() {
        return config().RadiantSpear;
    }

    /** Chant length from {@code castTicks}. */
    public int getDefaultCastTime() {
        // A negative castTicks is clamped, so -5 gives a chant length of 0.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost comes straight from config and is not scaled by mastery or by the caster.
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.4F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The config is read once so every value in this cast comes from the same object.
        NightmareLuminMagicConfig.RadiantSpear cfg = cfg();

        // Launch point: slightly in front of and below the eyes
        Vec3 eye = entity.getEyePosition();
        // Worked example: looking level with eyes 1.62 above the feet, the spear starts 0.8 blocks
        // ahead at height 1.52.
        Vec3 from = eye.add(entity.getLookAngle().scale(0.8)).add(0.0, -0.1, 0.0);
        // Aim is measured from the launch point rather than the eye, so the spear heads at what is
        // aimed at from where it spawns.
        Vec3 dir = LuminMagic.aimDirection(entity, from, cfg.range);

        // Only the two damage values go through scaled; radius, knockback, speed and range are
        // used as configured.
        RadiantSpearEntity.fire(level, entity, instance, this, mode,
                scaled(instance, entity, cfg.pierceDamage), scaled(instance, entity, cfg.burstDamage),
                cfg.burstRadius, cfg.burstKnockback, from, dir, cfg.speed, cfg.range);

        entity.swing(InteractionHand.MAIN_HAND, true);
        // A null player argument sends the sound to every nearby player, the caster included.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 1.2F, 1.5F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 2.0F);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
