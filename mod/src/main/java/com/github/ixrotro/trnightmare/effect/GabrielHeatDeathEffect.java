/*
 * A harmful pale-blue effect that defines no tick, attribute or removal behavior of its own.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;

public class GabrielHeatDeathEffect extends TensuraMobEffect {

    public GabrielHeatDeathEffect() {
        super(MobEffectCategory.HARMFUL, new Color(0xB4, 0xDC, 0xFF).getRGB());
    }

}
