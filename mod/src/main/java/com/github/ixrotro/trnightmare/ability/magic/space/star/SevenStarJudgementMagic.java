/*
 * Defines a chanted Space spell that, on a valid release, passes StellarMagic.startJudgement a
 * star damage source, the aimed point and the caster's yaw. ChantedStarMagic handles cooldown,
 * silence and the chant timing and calls cast once per successful release. This class supplies the
 * configured cast time, cost, damage and cooldown, a 3.0 circle, and a pulse cue that cycles
 * through seven pitches.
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
 * Seven-Star Judgement: unleashes a star judgement at the aimed point, oriented by the caster's
 * yaw. Single casting (circle chants, then unleashes).
 */
public class SevenStarJudgementMagic extends ChantedStarMagic {

    public SevenStarJudgementMagic() {
        super("seven_star_judgement");
    }

    private static NightmareStellarMagicConfig.SevenStarJudgement cfg() {
        return config().SevenStarJudgement;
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
        return 3.0F;
    }

    /** A crystal pulse every 9 ticks, its pitch stepping through seven notes. */
    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int heldTicks, int castTime) {
        // Integer division comes before the modulo, so the step is 0 to 6: tick 0 gives 0.6, tick
        // 9 gives 0.75, tick 54 gives 1.5, and tick 63 wraps back to 0.6.
        if (heldTicks % 9 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.6F + 0.15F * (heldTicks / 9 % 7));
        }
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int mode) {
        NightmareStellarMagicConfig.SevenStarJudgement c = cfg();
        Vec3 center = StellarMagic.aimPoint(level, caster, c.aimRange);
        // The caster's current yaw is read at release, so turning during the chant changes the
        // orientation used.
        StellarMagic.startJudgement(level, caster, starSource(skill, caster, mode), center,
                caster.getYRot(), scaled(skill, caster, c.damage), caster.getRandom().nextLong());
        // The cooldown is set after the judgement is started.
        skill.setCoolDown(c.cooldown, mode);
    }
}
