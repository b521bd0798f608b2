/*
 * Starts a timed element floor at the point the caster aims at, then plays two sounds there and
 * puts this mode on cooldown. Cast time, magicule cost, aim range, duration and cooldown come from
 * the Floor section of the shared maker config, which cfg() reads again on each call.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Floor form - starts an element floor at the aimed point for the configured
 * duration (see {@code MakerMagic#startFloor}).
 */
public class MakeFloor extends MakeMagic {
    public MakeFloor(MakeElement element) {
        super(element, "floor");
    }

    private static NightmareMakerMagicConfig.Floor cfg() {
        return config().Floor;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 2.2f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        Vec3 point = MakerMagic.aimPoint(level, caster, cfg().aimRange);
        // The duration is clamped to at least one tick, so a configured 0 or -5 still starts a
        // floor lasting 1 tick.
        MakerMagic.startFloor(level, caster, element(), makeSource(instance, caster, mode), point,
                Math.max(1, cfg().durationTicks));

        // A null player argument sends each sound to every nearby player, the caster included; the
        // form sound is pitched low and the heavy sound high.
        level.playSound(null, point.x, point.y, point.z, element().formSound(), SoundSource.PLAYERS, 1.6f, 0.6f);
        level.playSound(null, point.x, point.y, point.z, element().heavySound(), SoundSource.PLAYERS, 0.8f, 1.2f);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
