/*
 * Registers a beneficial mob effect with a fixed colour and no modifiers or tick behaviour of its
 * own.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;

public class WitchesCurseEffect extends TensuraMobEffect {
    public WitchesCurseEffect() {
        super(MobEffectCategory.BENEFICIAL, 4852298);
    }
}
