package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;

/**
 * Marker for the Stasis fixed state: while it lasts the Stasis handlers keep the holder's floors and state
 * fixed, and clear them once it is gone.
 */
public class StasisFixedStateEffect extends TensuraMobEffect {
    public StasisFixedStateEffect() {
        super(MobEffectCategory.NEUTRAL, new Color(170, 210, 255).getRGB());
    }
}
