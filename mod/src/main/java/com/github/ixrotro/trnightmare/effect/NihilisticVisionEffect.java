/*
 * Harmful effect with no modifiers and an empty tick that returns true, so it only exists as a
 * status on the entity for its duration.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class NihilisticVisionEffect extends TensuraMobEffect {
    public NihilisticVisionEffect() {
        super(MobEffectCategory.HARMFUL, new Color(220, 220, 230).getRGB());
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
