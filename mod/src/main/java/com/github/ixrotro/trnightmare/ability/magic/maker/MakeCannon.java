/*
 * Defines a two-step maker skill for one element. Casting forms a cannon through
 * MakerMagic.startCannon, and a later key press fires it through MakerMagic.fireCannon. canStart
 * blocks a new cast while MakerMagic.hasCannon reports a cannon for the caster. Cast time,
 * magicule cost and base damage come from the Cannon config.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Make Cannon: cast to form a cannon, then press again to fire it. The
 * element sets the shot.
 */
public class MakeCannon extends MakeMagic {

    public MakeCannon(MakeElement element) {
        super(element, "cannon");
    }

    private static NightmareMakerMagicConfig.Cannon cfg() { return config().Cannon; }

    public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override protected float circleSize() { return 2.6f; }

    @Override protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // only one cannon at a time
        return !MakerMagic.hasCannon(entity);
    }

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // the trigger press fires the active cannon (server only)
        if (!(entity.level() instanceof ServerLevel)) return;
        // The press goes straight to fireCannon; nothing here checks cost, cooldown or canStart
        // first.
        MakerMagic.fireCannon(entity);
    }

    /**
     * The damage is computed now, when the cannon is formed, and handed to startCannon with the
     * element and source. No cooldown is set here, unlike the other maker skills shown.
     */
    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        MakerMagic.startCannon(level, entity, instance, mode,
                element(), makeSource(instance, entity, mode), damage(instance, entity, cfg().damage));
        // Two sounds layer at the caster: the element's own form sound at pitch 0.6, then a low
        // piston extend at pitch 0.5.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                element().formSound(), SoundSource.PLAYERS, 1.4f, 0.6f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PISTON_EXTEND, SoundSource.PLAYERS, 1, 0.5f);
    }
}
