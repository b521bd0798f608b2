package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;

/**
 * Sticky napalm flames: the napalm handlers keep the holder alight for the whole duration.
 */
public class NapalmFlamesEffect extends TensuraMobEffect {
    public NapalmFlamesEffect() {
        super(MobEffectCategory.HARMFUL, new Color(255, 120, 30).getRGB());
    }
}
