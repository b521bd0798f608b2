/*
 * Defines the tiger form of Ice Molding, taking cast time, magicule cost, bite and pounce damage
 * and cooldown from the IceMoldingTiger config, with a summoning circle of size 2.4. On cast it
 * builds a source with makeSource, scales both damage values through damage, and passes them with
 * the config to IceTigerEntity.summon.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.entity.maker.IceTigerEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ice Molding: Tiger — summon an ice tiger with bite and pounce attacks.
 * The cooldown only starts if the summon succeeded.
 */
public class IceMoldTiger extends IceMoldMagic {

    public IceMoldTiger() {
        super("tiger");
    }

    private static NightmareMakerMagicConfig.IceMoldingTiger cfg() { return config().IceMoldingTiger; }

    public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override protected float circleSize() { return 2.4f; }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        IceTigerEntity tiger = IceTigerEntity.summon(entity, makeSource(instance, entity, mode),
                damage(instance, entity, cfg().biteDamage), damage(instance, entity, cfg().pounceDamage), cfg());
        // A null from summon means no tiger was made, so the cooldown is skipped in that case.
        if (tiger != null) instance.setCoolDown(cfg().cooldown, mode);
    }
}
