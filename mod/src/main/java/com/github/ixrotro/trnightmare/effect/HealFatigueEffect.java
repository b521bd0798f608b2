/*
 * A neutral muted-red effect with an empty cure set, so no cure, milk included, removes it. It
 * ends only when it expires or is removed directly.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;
import java.util.Set;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.common.EffectCure;

public class HealFatigueEffect extends TensuraMobEffect {

    public HealFatigueEffect() {
        super(MobEffectCategory.NEUTRAL, new Color(150, 120, 120).getRGB());
    }

    @Override
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effectInstance) {
        // No cures are registered for this effect
    }
}
