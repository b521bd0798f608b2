/*
 * Defines a chanted Space spell that, after a full chant and a valid release, hands
 * StellarMagic.startBlackStar a gravity damage source and a point above where the caster aims.
 * ChantedStarMagic runs the hold and release checks, calls onChant while the chant lasts and calls
 * cast once on release; this class supplies the configured cast time, cost, damage and cooldown, a
 * 2.0 circle and a hum cue.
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
 * Black Star: forms a black star hovering above the aimed point, dealing gravity damage.
 * Single casting (circle chants, then fires).
 */
public class BlackStarMagic extends ChantedStarMagic {

    public BlackStarMagic() {
        super("black_star");
    }

    private static NightmareStellarMagicConfig.BlackStar cfg() {
        return config().BlackStar;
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
        return 2.0F;
    }

    /** Low portal hum every 10 ticks, rising in pitch as the chant progresses. */
    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int heldTicks, int castTime) {
        // Pitch rises with the chant: with castTime 40, ticks 0, 20 and 40 give 0.6, 0.85 and 1.1.
        if (heldTicks % 10 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS, 0.6F, 0.6F + (float) heldTicks / Math.max(1, castTime * 2));
        }
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int mode) {
        NightmareStellarMagicConfig.BlackStar c = cfg();
        // The configured hoverHeight is added to Y after aiming, so the star sits that many blocks
        // above the aimed point.
        Vec3 center = StellarMagic.aimPoint(level, caster, c.aimRange).add(0, c.hoverHeight, 0);
        StellarMagic.startBlackStar(level, caster, gravitySource(skill, caster, mode), center,
                scaled(skill, caster, c.damage), caster.getRandom().nextLong());
        // The cooldown is set only after the star has been started, and only in the mode that was
        // cast.
        skill.setCoolDown(c.cooldown, mode);
    }
}
