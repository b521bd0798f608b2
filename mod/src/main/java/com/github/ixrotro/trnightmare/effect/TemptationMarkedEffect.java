/*
 * Harmful effect coloured RGB (80, 20, 120) with no attribute modifiers; its tick does nothing and
 * returns true, which keeps the effect until it expires.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class TemptationMarkedEffect extends TensuraMobEffect {
    public TemptationMarkedEffect() {
        super(MobEffectCategory.HARMFUL, new Color(80, 20, 120).getRGB());
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
