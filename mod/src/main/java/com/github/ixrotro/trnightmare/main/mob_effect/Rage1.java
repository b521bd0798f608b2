/*
 * A bare effect with no tick logic, modifiers or hooks of its own; the caller supplies category
 * and color.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class Rage1 extends MobEffect {
    public Rage1(MobEffectCategory category, int color) {
        super(category, color);
    }
}
