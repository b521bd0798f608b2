/*
 * Miasma Cloud: after the chant completes, cast aims within cfg.aimRange, starts a lingering field
 * there dealing gasSource (poisonous breath) damage, sends a cloud effect and two sounds, then
 * starts the cooldown. It keeps the base chant circle of 2.0 because it does not override
 * circleSize.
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
 * Miasma Cloud (Water affinity) — a cloud of poisonous breath at the aimed spot that lingers for
 * {@code durationSeconds}.
 */
public class MiasmaCloudMagic extends ChantedPoisonMagic {
    public MiasmaCloudMagic() {
        super("miasma_cloud");
    }

    private static NightmarePoisonMagicConfig.MiasmaCloud cfg() {
        return config().MiasmaCloud;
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
        NightmarePoisonMagicConfig.MiasmaCloud cfg = cfg();
        Vec3 center = SteelMagic.aimPoint(level, entity, cfg.aimRange);
        // Converts whole seconds to ticks, with a minimum of 20: durationSeconds 8 gives 160
        // ticks. The field and the cloud visual both use this count, so the cloud disappears when
        // the field ends.
        int ticks = Math.max(1, cfg.durationSeconds) * 20;

        PoisonMagic.startField(level, entity, gasSource(instance, entity, mode), 1,
                center, cfg.radius, ticks);

        // Cloud visuals over the radius, lasting as long as the field.
        PoisonMagic.fx(level, center, new PoisonMagicFxPacket(3, entity.getId(),
                1, center, center, ticks, (float) cfg.radius, entity.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREWING_STAND_BREW,
                SoundSource.PLAYERS, 1.6F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 1.2F, 0.5F);

        // The cooldown starts only after the release passed the chant-length, blocking and energy
        // checks and the cloud was launched, so a cancelled chant costs no cooldown.
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
