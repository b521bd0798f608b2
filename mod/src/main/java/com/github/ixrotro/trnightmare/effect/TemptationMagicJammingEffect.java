/*
 * Beneficial effect coloured RGB (60, 0, 90) with no attribute modifiers; its tick does nothing
 * and returns true, so the effect persists until it expires.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class TemptationMagicJammingEffect extends TensuraMobEffect {
    public TemptationMagicJammingEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(60, 0, 90).getRGB());
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
