/*
 * Beneficial purple effect with an empty tick that returns true. It changes nothing on the entity
 * and only stays active for its duration.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class SpatialLockEffect extends TensuraMobEffect {

    public SpatialLockEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(106,7,204).getRGB());
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
