/*
 * A harmful mob effect with a caller-chosen colour; its tick does nothing and returns true, so the
 * tick never ends it early.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class WitchsGluttonyMarkEffect extends TensuraMobEffect {
    public WitchsGluttonyMarkEffect(int color) {
        super(MobEffectCategory.HARMFUL, color);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
