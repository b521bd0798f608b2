/*
 * Fire Dragon spell that, once its chant completes, starts the roar through
 * FireDragonMagic.startRoar, plays a growl and puts the spell on its cooldown; cast time, magicule
 * cost and cooldown all come from the Roar section of the config.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fire Dragon's Roar: a chanted breath of fire, a cone pulsed for a few seconds through
 * {@link FireDragonMagic#startRoar}. Values in {@link NightmareFireDragonMagicConfig.Roar}.
 */
public class FireDragonRoarMagic extends ChantedFireDragonMagic {
    public FireDragonRoarMagic() {
        super("fire_dragon_roar");
    }

    private static NightmareFireDragonMagicConfig.Roar cfg() {
        return config().Roar;
    }

    public int getDefaultCastTime() {
        // A negative configured cast time is clamped to 0 rather than passed on.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    protected double baseCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected int chargeBit() {
        return 2;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        FireDragonMagic.startRoar(level, striker(instance, entity, mode));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4F, 1.1F);
        // The cooldown is set after the roar has started, for the mode the cast used.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
