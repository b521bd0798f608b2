package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;

/**
 * Mammon's flare, applied by Cthulhu and Gabriel with its source; the combat handlers read it.
 */
public class MammonFlareEffect extends TensuraMobEffect {
    public MammonFlareEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
