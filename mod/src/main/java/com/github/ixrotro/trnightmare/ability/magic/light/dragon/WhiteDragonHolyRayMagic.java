/*
 * Holy ray against several targets. canStart asks the ray helper for targets and refuses when the
 * list is empty; it runs at chant start and again on release. cast fetches the targets again and
 * passes them to startRay with lance damage and a target cap, each chosen between base and
 * mastered. This spell has the largest ring in this group (3.5) and an extra opening sound.
 */
package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * White Dragon Holy Ray — lances of light against the targets found by
 * {@link WhiteDragonMagic#rayTargets}; the cast is gated on there being at least one.
 */
public class WhiteDragonHolyRayMagic extends ChantedWhiteDragonMagic {

    public WhiteDragonHolyRayMagic() {
        super("white_dragon_holy_ray");
    }

    private static NightmareWhiteDragonMagicConfig.HolyRay cfg() {
        return config().HolyRay;
    }

    /** Chant length from {@code castTicks}. */
    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // The largest chant ring among these White Dragon spells.
        return 3.5F;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int maxCastTime) {
        // At tick 0 the beacon sound plays alongside the inherited chime, since 0 % 6 == 0; that
        // chime plays at pitch 1.2.
        if (heldTicks == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2F, 0.8F);
        }
        // The base class still plays the rising chimes and the completion sound.
        super.onChant(level, instance, entity, heldTicks, maxCastTime);
    }

    @Override
    protected boolean canStart(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode, boolean report) {
        if (WhiteDragonMagic.rayTargets(level, entity).isEmpty()) {
            // When report is true, the caster sees the no-target message and hears the fail sound.
            if (report) fail(entity, "trnightmare.magic.white_dragon_holy_ray.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWhiteDragonMagicConfig.HolyRay cfg = cfg();
        List<LivingEntity> targets = WhiteDragonMagic.rayTargets(level, entity);
        // If no targets are found at release time, the spell does nothing and no cooldown is set.
        if (targets.isEmpty()) return;

        // The full target list is passed in; the mastered cap goes with it to startRay.
        WhiteDragonMagic.startRay(level, cast(instance, entity, mode), targets,
                mastered(instance, entity, cfg.lanceDamage, cfg.masteredLanceDamage),
                mastered(instance, entity, cfg.targetCap, cfg.masteredTargetCap), entity.getRandom().nextLong());
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
