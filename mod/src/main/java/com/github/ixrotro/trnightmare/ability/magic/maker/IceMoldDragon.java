/*
 * Defines the dragon form of Ice Molding, taking cast time, magicule cost, breath and dive damage
 * and cooldown from the IceMoldingDragon config, with a summoning circle of size 3.2. On cast it
 * builds a source with makeSource, scales both damage values through damage, and passes them with
 * the config to IceDragonEntity.summon.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.entity.maker.IceDragonEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ice Molding: Dragon — summon an ice dragon with breath and dive attacks.
 * The cooldown only starts if the summon succeeded.
 */
public class IceMoldDragon extends IceMoldMagic {

    public IceMoldDragon() {
        super("dragon");
    }

    private static NightmareMakerMagicConfig.IceMoldingDragon cfg() { return config().IceMoldingDragon; }

    public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override protected float circleSize() { return 3.2f; }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        IceDragonEntity dragon = IceDragonEntity.summon(entity, makeSource(instance, entity, mode),
                damage(instance, entity, cfg().breathDamage), damage(instance, entity, cfg().diveDamage), cfg());
        // A null from summon means no dragon was made, so no cooldown starts in that case.
        if (dragon != null) instance.setCoolDown(cfg().cooldown, mode);
    }
}
