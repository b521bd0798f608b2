/*
 * Places a weightless zone at the point the caster aims at once the chant completes. Cast resolves
 * the point with GravityMagic.aimPoint within aimRange and starts the zone through
 * GravityMagic.startZone with a fresh random long from the caster's generator. It then sets the
 * cooldown from the WeightlessZone config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Aspectual Gravity magic skill that starts a weightless zone at the aimed point
 * ({@link GravityMagic#startZone}). No damage of its own.
 */
public class WeightlessZoneMagic extends ChantedGravityMagic {

    public WeightlessZoneMagic() {
        super("weightless_zone");
    }

    private static NightmareGravityMagicConfig.WeightlessZone cfg() {
        return config().WeightlessZone;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 2.0F;
    }

    @Override
    protected void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        final NightmareGravityMagicConfig.WeightlessZone c = cfg();
        // No damage source or mastery scaling is built here, though a successful release still
        // earns a mastery point in onRelease.
        GravityMagic.startZone(level, caster, GravityMagic.aimPoint(level, caster, c.aimRange), caster.getRandom().nextLong());
        instance.setCoolDown(c.cooldown, mode);
    }
}
