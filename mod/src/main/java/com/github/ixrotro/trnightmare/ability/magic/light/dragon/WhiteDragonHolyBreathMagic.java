/*
 * Starts a holy breath cone. cast turns the per-second damage, base or mastered, into a per-pulse
 * amount and hands it to the breath helper with a new cast context. It sends one effect packet
 * that describes the cone from the caster's eyes, plays two sounds and sets the cooldown. Chant
 * length, cost and all tuning come from the HolyBreath config.
 */
package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WhiteDragonFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * White Dragon Holy Breath — a breath cone whose damage is dealt in pulses every
 * {@link NightmareWhiteDragonMagicConfig.HolyBreath#pulseTicks}, with a cone effect lasting
 * {@link NightmareWhiteDragonMagicConfig.HolyBreath#durationTicks}.
 */
public class WhiteDragonHolyBreathMagic extends ChantedWhiteDragonMagic {

    public WhiteDragonHolyBreathMagic() {
        super("white_dragon_holy_breath");
    }

    private static NightmareWhiteDragonMagicConfig.HolyBreath cfg() {
        return config().HolyBreath;
    }

    /** Chant length from {@code castTicks}. */
    public int getDefaultCastTime() {
        // A negative castTicks clamps to 0, so the breath casts on release with no chant.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWhiteDragonMagicConfig.HolyBreath cfg = cfg();
        // This figure is per second; the pulse amount below comes from it.
        float perSecond = mastered(instance, entity, cfg.damagePerSecond, cfg.masteredDamagePerSecond);
        // Worked example: 10 per second with pulseTicks 5 gives 10 * 5 / 20 = 2.5 per pulse;
        // pulseTicks 0 is treated as 1, giving 0.5.
        float perPulse = perSecond * Math.max(1, cfg.pulseTicks) / 20.0F;
        WhiteDragonMagic.startBreath(level, cast(instance, entity, mode), perPulse);

        // One fx packet for the cone: angle, lifetime and length from the config
        Vec3 eye = entity.getEyePosition();
        // The cone angle travels in the x part of the vector, lifetime is at least 1 tick, and
        // length is narrowed to float.
        WhiteDragonMagic.fx(level, eye, new WhiteDragonFxPacket(5, entity.getId(), -1, eye,
                new Vec3(cfg.coneAngle, 0, 0), Math.max(1, cfg.durationTicks), (float) cfg.length,
                entity.getRandom().nextLong()));

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.2F, 1.4F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.6F, 1.6F);
        // The cooldown is set after the breath and effects have started.
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
