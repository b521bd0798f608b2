/*
 * Places a timed gas field where the caster aims. cast resolves the aim point through
 * SteelMagic.aimPoint within the configured range and turns the duration into ticks. It then
 * starts the field through PoisonMagic.startField with the gas source and sends an effect packet
 * that shares the field's centre, radius and lifetime. Both sounds play at the field centre rather
 * than at the caster.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Scale: lays a poison gas field of the configured radius at the point the caster aims at, lasting the
 * configured number of seconds.
 */
public class PoisonDragonScaleMagic extends ChantedPoisonMagic {
    public PoisonDragonScaleMagic() {
        super("poison_dragon_scale");
    }

    private static NightmarePoisonMagicConfig.PoisonDragonScale cfg() {
        return config().PoisonDragonScale;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmarePoisonMagicConfig.PoisonDragonScale cfg = cfg();

        Vec3 center = SteelMagic.aimPoint(level, entity, cfg.aimRange);
        // Seconds become ticks at 20 per second, with a floor of one second; e.g. 8 seconds give
        // 160 ticks, and 0 or a negative value gives 20.
        int durationTicks = Math.max(1, cfg.durationSeconds) * 20;
        PoisonMagic.startField(level, entity, gasSource(instance, entity, mode), 0, center, cfg.radius, durationTicks);
        // The centre fills both position slots of the packet and the radius goes in as its size,
        // so the visual matches the field started just above.
        PoisonMagic.fx(level, center, new PoisonMagicFxPacket(3, entity.getId(), 0,
                center, center, durationTicks, (float) cfg.radius, entity.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, PoisonMagic.breath(), SoundSource.PLAYERS, 1.6F, 0.6F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.2F, 0.5F);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
