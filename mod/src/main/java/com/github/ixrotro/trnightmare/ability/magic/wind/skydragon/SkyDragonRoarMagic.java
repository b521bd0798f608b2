/*
 * Defines the Sky Dragon's Roar chant. Cast time, magicule cost and cooldown all come from the
 * Roar config section. When the chant completes, cast starts the roar through
 * SkyDragonMagic.startRoar, plays the wind-burst sound at the caster, and then sets the cooldown
 * for the mode that was cast.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Sky Dragon's Roar: a chanted tornado breath through {@link SkyDragonMagic#startRoar}.
 * Values in {@link NightmareSkyDragonMagicConfig.Roar}.
 */
public class SkyDragonRoarMagic extends ChantedSkyDragonMagic {
    public SkyDragonRoarMagic() {
        super("sky_dragon_roar");
    }

    private static NightmareSkyDragonMagicConfig.Roar cfg() {
        return config().Roar;
    }

    public int getDefaultCastTime() {
        // A negative castTicks is clamped to 0, so a value of -10 makes the roar instant instead
        // of giving a negative cast time.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        SkyDragonMagic.startRoar(level, striker(instance, caster, mode));
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BREEZE_WIND_CHARGE_BURST, SoundSource.PLAYERS, 1.4F, 0.8F);
        // The cooldown is set only after the roar has started, and only for the given mode.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
