package com.github.ixrotro.trnightmare.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Selfishness marker. Pure visual/status: no tick, no modifier.
 */
public class SelfishnessEffect extends MobEffect {
    /**
     * Plain MobEffect, so none of the Tensura template applies.
     */
    public SelfishnessEffect() { super(MobEffectCategory.NEUTRAL, 0xB0702A); }
}
