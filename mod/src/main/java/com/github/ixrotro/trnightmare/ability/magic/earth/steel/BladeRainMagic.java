/*
 * Blade Rain reads its cast time, magicule cost, aim range, timing, radius and cooldown from the
 * BladeRain config section. After the chant, cast picks a target point and draws one random seed.
 * That seed goes both to SteelMagic.startRain and to the client effect packet. The cooldown is set
 * only when cast runs.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Blade Rain</b> — swords rain from the sky over an area around the aimed point.
 */
public class BladeRainMagic extends ChantedSteelMagic {
    public BladeRainMagic() {
        super("blade_rain");
    }

    private static NightmareSteelMagicConfig.BladeRain cfg() {
        return config().BladeRain;
    }

    /**
     * Supplies the chant length that ChantedSteelMagic compares ticksHeld against.
     */
    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // A wider circle than the 2.0 default.
        return 2.5F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareSteelMagicConfig.BladeRain c = cfg();
        // The target is limited to c.aimRange from the caster.
        Vec3 target = SteelMagic.aimPoint(level, caster, c.aimRange);
        // The seed is drawn once and passed to both the rain logic and the packet below.
        long seed = caster.getRandom().nextLong();
        SteelMagic.startRain(level, caster, steelSource(instance, caster, mode), target, seed);
        // The effect lasts max(1, durationTicks) + max(1, fallTicks) ticks. Durations of 60 and 20
        // give 80, and zero values clamp to 1 each.
        SteelMagic.fx(level, target, new SteelMagicFxPacket(9, caster.getId(), -1, target, target,
                Math.max(1, c.durationTicks) + Math.max(1, c.fallTicks), (float) c.radius, seed));
        // The sound plays 8 blocks above the target, at the height the swords fall from.
        level.playSound(null, target.x, target.y + 8.0, target.z, SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 2.0F, 0.5F);
        // This only runs after the release checks in onRelease pass, so a failed release costs no
        // cooldown.
        instance.setCoolDown(c.cooldown, mode);
    }
}
