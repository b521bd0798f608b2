/*
 * A plain mob effect: its category and color go straight to MobEffect, with no ticking logic.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class Rage1 extends MobEffect {
    public Rage1(MobEffectCategory category, int color) {
        super(category, color);
    }
}
