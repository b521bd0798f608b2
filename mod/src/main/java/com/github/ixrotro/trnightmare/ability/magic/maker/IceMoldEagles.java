/*
 * Defines the eagle form of Ice Molding, taking cast time, magicule cost, damage and cooldown from
 * the IceMoldingEagles config. On cast it hands the level, the caster, a maker source and the
 * scaled damage to IceEagleEntity.launch.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.entity.maker.IceEagleEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ice Molding: Eagles — launch ice eagles from the caster.
 */
public class IceMoldEagles extends IceMoldMagic {

    public IceMoldEagles() {
        super("eagles");
    }

    private static NightmareMakerMagicConfig.IceMoldingEagles cfg() { return config().IceMoldingEagles; }

    public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        IceEagleEntity.launch(level, entity, makeSource(instance, entity, mode),
                damage(instance, entity, cfg().damage), cfg());
        // Nothing from launch is checked, so unlike the tiger and dragon forms the cooldown starts
        // on every cast that reaches this point.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
