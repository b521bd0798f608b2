/*
 * Defines a chanted Space spell that, on a valid release, sends StellarMagic.startMeteor a star
 * damage source aimed at the point the caster targets. ChantedStarMagic checks cooldown, silence
 * and the full chant, then calls cast once; this class gives the configured cast time, cost,
 * damage and cooldown, the largest circle of these spells (4.0), and a chant that rises and ends
 * on a cue.
 */
package com.github.ixrotro.trnightmare.ability.magic.space.star;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareStellarMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Falling Heaven: brings a meteor down on the aimed point. Single casting (circle chants, then
 * fires).
 */
public class FallingHeavenMagic extends ChantedStarMagic {

    public FallingHeavenMagic() {
        super("falling_heaven");
    }

    private static NightmareStellarMagicConfig.FallingHeaven cfg() {
        return config().FallingHeaven;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 4.0F;
    }

    /** A rising resonance, with a beacon cue when the chant completes. */
    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int heldTicks, int castTime) {
        // A resonance every 12 ticks; with castTime 60, ticks 0, 36 and 60 give pitch 0.5, 0.8 and
        // 1.0.
        if (heldTicks % 12 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 0.5F + (float) heldTicks / Math.max(1, castTime * 2));
        }
        // Fires once, on the last tick that onChant gets, because onHeld stops the chant work once
        // heldTicks passes castTime.
        if (heldTicks == castTime) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.5F, 0.6F);
        }
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int mode) {
        NightmareStellarMagicConfig.FallingHeaven c = cfg();
        // The meteor is centred on the aimed point itself, with no height added.
        Vec3 center = StellarMagic.aimPoint(level, caster, c.aimRange);
        StellarMagic.startMeteor(level, caster, starSource(skill, caster, mode), center,
                scaled(skill, caster, c.damage), caster.getRandom().nextLong());
        // The cooldown is set in the cast mode after the meteor is started.
        skill.setCoolDown(c.cooldown, mode);
    }
}
