/*
 * Neutral, visual-only effect. Its tick does nothing and returns true, so the effect simply stays
 * until its duration runs out.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ScorchVisualEffect extends TensuraMobEffect {
    public ScorchVisualEffect() {
        super(MobEffectCategory.NEUTRAL, 0xE8141E);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
