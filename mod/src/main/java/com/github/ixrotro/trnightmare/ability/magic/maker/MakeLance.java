/*
 * Fires an element volley from the caster, using the configured Lance damage passed through
 * damage(...), then sets this mode's cooldown. Unlike the floor and hammer forms, it aims at no
 * point here and plays no sound itself. Settings are read from the Lance config section on each
 * call.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lance form - fires a volley of the element (see {@code MakerMagic#startVolley}).
 */
public class MakeLance extends MakeMagic {
    public MakeLance(MakeElement element) {
        super(element, "lance");
    }

    private static NightmareMakerMagicConfig.Lance cfg() {
        return config().Lance;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // The circle is smaller than the shield form's 1.8 and the floor and hammer forms' 2.2.
        return 1.5f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        MakerMagic.startVolley(level, caster, element(), makeSource(instance, caster, mode),
                damage(instance, caster, cfg().damage));
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
