/*
 * Grants a flat 50.0 to Attributes.f_22284_ through one ADDITION modifier. m_6584_ returns false
 * for every duration and amplifier, and the effect names no curative items.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class AstralProtection extends MobEffect {
    protected static final String AstralProtection = "16fe7906-e698-11ef-84b0-325096b39f47";

    public AstralProtection(MobEffectCategory pCategory, int pColor) {
        super(pCategory, pColor);
        this.m_19472_(Attributes.f_22284_, AstralProtection, (double)50.0F, AttributeModifier.Operation.ADDITION);      
    }

    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }
    
    /**
     * Returning an empty list means no ItemStack is named as a cure for this effect.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
}
