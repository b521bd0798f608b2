package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;

/**
 * Unconscious: the holder is knocked out (applied by suffocating napalm smoke and sleep spells).
 */
public class UnconsciousEffect extends TensuraMobEffect {
    public UnconsciousEffect() {
        super(MobEffectCategory.HARMFUL, new Color(60, 60, 90).getRGB());
    }
}
