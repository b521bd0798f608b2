/*
 * Acid Rain: once the ChantedPoisonMagic chant completes, cast aims within cfg.aimRange, starts a
 * timed field there dealing acidSource (corrosion) damage, sends the rain effect and two sounds,
 * then starts the cooldown. Every tunable is read from the AcidRain config section on each call
 * through cfg().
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
 * Acid Rain (Water affinity) — leaves a corrosive field over the aimed area for a configured time.
 */
public class AcidRainMagic extends ChantedPoisonMagic {
    public AcidRainMagic() {
        super("acid_rain");
    }

    private static NightmarePoisonMagicConfig.AcidRain cfg() {
        return config().AcidRain;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    /**
     * Draws a wider chant circle than the base default of 2.0.
     */
    @Override
    protected float circleSize() {
        return 3.0F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmarePoisonMagicConfig.AcidRain cfg = cfg();
        Vec3 center = SteelMagic.aimPoint(level, entity, cfg.aimRange);
        // Converts seconds to ticks at 20 per second, with a floor of one second: durationSeconds
        // 0 gives 20 ticks and 6 gives 120. The field and the rain visual share this count, so
        // they end together.
        int ticks = Math.max(1, cfg.durationSeconds) * 20;

        PoisonMagic.startField(level, entity, acidSource(instance, entity, mode), 2,
                center, cfg.radius, ticks);

        // Rain visuals over the radius, a thunder rumble above, and a sizzle at the ground.
        PoisonMagic.fx(level, center, new PoisonMagicFxPacket(9, entity.getId(),
                -1, center, center, ticks, (float) cfg.radius, entity.getRandom().nextLong()));
        level.playSound(null, center.x, center.y + 8, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 1.0F, 1.6F);
        level.playSound(null, center.x, center.y, center.z, PoisonMagic.sizzle(),
                SoundSource.PLAYERS, 1.6F, 0.6F);

        // The cooldown is set last and only here, so a short, blocked or unaffordable chant never
        // reaches it.
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
