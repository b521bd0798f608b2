/*
 * Drops gravity onto a point the caster aims at once the chant completes. Cast resolves the point
 * with GravityMagic.aimPoint within aimRange and starts the drop through GravityMagic.startDrop.
 * It then sets the cooldown from the HeavenDrop config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Aspectual Gravity magic skill that starts a drop onto the aimed point
 * ({@link GravityMagic#startDrop}). Damage scales with mastery; chanted.
 */
public class HeavenDropMagic extends ChantedGravityMagic {

    public HeavenDropMagic() {
        super("heaven_drop");
    }

    private static NightmareGravityMagicConfig.HeavenDrop cfg() {
        return config().HeavenDrop;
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
        return 2.6F;
    }

    @Override
    protected void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        final NightmareGravityMagicConfig.HeavenDrop c = cfg();
        GravityMagic.startDrop(level, caster, this.gravitySource(instance, caster, mode),
                GravityMagic.aimPoint(level, caster, c.aimRange), scaled(instance, caster, 1F), caster.getRandom().nextLong());
        instance.setCoolDown(c.cooldown, mode);
    }
}
