/*
 * Beneficial effect with colour 0x7A44FF and no attribute modifiers; its tick changes nothing and
 * returns true, so the effect is kept until it expires.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Visual-only storm effect; its ticks do nothing.
 */
public class StormVisualEffect extends TensuraMobEffect {

    public StormVisualEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x7A44FF);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
