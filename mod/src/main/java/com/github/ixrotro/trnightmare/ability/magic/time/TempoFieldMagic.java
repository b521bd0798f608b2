/*
 * Casts Tempo Field, a chanted time spell that places a field where the caster aims. cast reads
 * the TempoField config once and resolves the target point through GravityMagic.aimPoint within
 * aimRange. It passes that point with a fresh random seed to TimeMagic.startField before setting
 * the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Tempo Field — chanted time magic. Places a field at the aimed point via {@link TimeMagic#startField} and starts the
 *  configured cooldown. */
public class TempoFieldMagic extends ChantedTimeMagic {
    public TempoFieldMagic() { super("tempo_field"); }

    private static NightmareTimeMagicConfig.TempoField cfg() { return config().TempoField; }

    public int getDefaultCastTime() { return Math.max(0, cfg().castTicks); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() { return 2.2F; }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Both aimRange and cooldown are then read from this one config object.
        NightmareTimeMagicConfig.TempoField cfg = cfg();
        TimeMagic.startField(level, entity, GravityMagic.aimPoint(level, entity, cfg.aimRange), entity.getRandom().nextLong());
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
