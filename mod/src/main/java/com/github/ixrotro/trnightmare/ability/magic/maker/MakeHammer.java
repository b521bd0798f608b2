/*
 * Strikes the aimed point with the element, using the configured Hammer damage passed through
 * damage(...) for this instance and caster. It then plays a sound and sets this mode's cooldown.
 * Cost, cast time, range, damage and cooldown are read from the Hammer config section on each
 * call.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hammer form - strikes the aimed point with the element (see
 * {@code MakerMagic#startHammer}).
 */
public class MakeHammer extends MakeMagic {
    public MakeHammer(MakeElement element) {
        super(element, "hammer");
    }

    private static NightmareMakerMagicConfig.Hammer cfg() {
        return config().Hammer;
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
        MakerMagic.startHammer(level, caster, element(), makeSource(instance, caster, mode), point,
                damage(instance, caster, cfg().damage));

        // The sound plays six blocks above the struck point rather than at it, and the null player
        // argument sends it to every nearby player, the caster included.
        level.playSound(null, point.x, point.y + 6.0, point.z, element().formSound(), SoundSource.PLAYERS, 1.5f, 0.5f);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
