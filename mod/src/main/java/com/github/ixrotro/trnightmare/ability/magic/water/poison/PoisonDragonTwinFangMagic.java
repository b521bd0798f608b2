/*
 * Defines a short chanted bite whose work all happens in cast: it picks plain or mastered damage,
 * passes it with the venom source to PoisonMagic.startFang and starts the cooldown. Unlike the
 * roar, scale, wing and dart casts, it sends no effect packet and plays no sound of its own.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Dragon Twin Fang: a chanted bite that deals venom-sourced damage, with higher damage once mastered.
 */
public class PoisonDragonTwinFangMagic extends ChantedPoisonMagic {
    public PoisonDragonTwinFangMagic() {
        super("poison_dragon_twin_fang");
    }

    private static NightmarePoisonMagicConfig.PoisonDragonTwinFang cfg() {
        return config().PoisonDragonTwinFang;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    /**
     * Returns 1.5 to override the chant base class's circle size; the wing uses the same value and
     * the dart uses 1.2.
     */
    @Override
    protected float circleSize() {
        return 1.5F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmarePoisonMagicConfig.PoisonDragonTwinFang cfg = cfg();

        float damage = instance.isMastered(entity) ? cfg.masteredDamage : cfg.damage;
        PoisonMagic.startFang(level, entity, venomSource(instance, entity, mode), damage);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
