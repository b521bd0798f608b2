package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;

/**
 * Vanity injection: the Vanity handlers read it for the mining boost and the pushback with its cooldown.
 */
public class VanityInjectionEffect extends TensuraMobEffect {
    public VanityInjectionEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(255, 215, 120).getRGB());
    }
}
