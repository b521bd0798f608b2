/*
 * Harmful effect with a fixed color and no modifiers or tick behavior of its own.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FaithlessEffect extends MobEffect {
    public FaithlessEffect() {
        super(MobEffectCategory.HARMFUL, 0x8C7A3C);
    }
}
