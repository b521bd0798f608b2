/*
 * Defines a breath cone that is configured and fired through the chant hooks inherited from
 * ChantedPoisonMagic. cast chooses pulse damage by mastery and hands it, with the gas source, to
 * PoisonMagic.startRoar. It then sends an effect packet whose lifetime matches the pulse schedule,
 * plays two sounds at the caster and starts the cooldown. Settings are read from config on every
 * call, so changed values apply to the next cast.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Roar: a chanted breath cone from the caster's eyes that deals damage in pulses, with higher pulse damage
 * once mastered.
 */
public class PoisonDragonRoarMagic extends ChantedPoisonMagic {
    public PoisonDragonRoarMagic() {
        super("poison_dragon_roar");
    }

    private static NightmarePoisonMagicConfig.PoisonDragonRoar cfg() {
        return config().PoisonDragonRoar;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int castTime) {
        // The inhale plays only when heldTicks is zero, so it sounds once per chant rather than
        // every held tick, before the base chant behaviour runs.
        if (heldTicks == 0) level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 1.2F, 0.6F);
        super.onChant(level, instance, entity, heldTicks, castTime);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmarePoisonMagicConfig.PoisonDragonRoar cfg = cfg();

        float damage = instance.isMastered(entity) ? cfg.masteredPulseDamage : cfg.pulseDamage;
        PoisonMagic.startRoar(level, entity, gasSource(instance, entity, mode), damage);

        Vec3 origin = entity.getEyePosition();
        // Both factors are clamped to at least one, so a zero or negative setting never gives a
        // zero-length effect; e.g. 5 pulses of 10 ticks give 50 ticks, while 0 pulses of 10 ticks
        // give 10.
        int duration = Math.max(1, cfg.pulses) * Math.max(1, cfg.pulseTicks);
        // The cone angle travels in the x component of the second vector and the length as the
        // float size, beside the duration computed above.
        PoisonMagic.fx(level, origin, new PoisonMagicFxPacket(1, entity.getId(), -1,
                origin, new Vec3(cfg.coneAngle, 0, 0), duration, (float) cfg.length, entity.getRandom().nextLong()));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), PoisonMagic.breath(), SoundSource.PLAYERS, 1.6F, 0.8F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.2F, 1.5F);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
