/*
 * Beneficial effect with no attribute modifiers. Its tick does nothing and returns true, so the
 * effect is not ended early and lasts its full duration.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class NapalmChantEffect extends TensuraMobEffect {

    public NapalmChantEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFB347);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
