package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;

/**
 * Marker for a mind projected out of its body: the projection handlers keep the body still and let the
 * player pass through blocks while it lasts; the push-out resumes once it ends.
 */
public class MindProjectionEffect extends TensuraMobEffect {
    public MindProjectionEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(150, 120, 255).getRGB());
    }
}
