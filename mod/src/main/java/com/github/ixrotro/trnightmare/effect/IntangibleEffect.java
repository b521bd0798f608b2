package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;

/**
 * Intangible: hits on the holder are cancelled by the damage handlers (players get a chat line for each).
 */
public class IntangibleEffect extends TensuraMobEffect {
    public IntangibleEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
