/*
 * Applies three MULTIPLY_BASE modifiers with fixed amounts: 1.2 to Attributes.f_22281_ and
 * f_22283_, and 0.2 to f_22285_. No curative items are listed.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class BardicInspiration extends MobEffect {
    protected static final String ATTACK_SPEED =  "4b755a2d-9601-4ca7-9531-411ef63ef130";
    protected static final String ATTACK_DAMAGE =  "f2a6bf79-9a8b-44df-8ef0-9cb1d56ac40b";
    protected static final String DEFENSE =  "5cef2cff-c99b-4ce0-9683-c5999645a530";

    public BardicInspiration(MobEffectCategory pCategory, int pColor) {
        super(pCategory, pColor);
        // MULTIPLY_BASE adds the amount times the base value. A base of 2.0 gains 2.4, giving 4.4
        // when no other modifier applies.
        this.m_19472_(Attributes.f_22281_, ATTACK_DAMAGE, 1.2, AttributeModifier.Operation.MULTIPLY_BASE);
        this.m_19472_(Attributes.f_22283_, ATTACK_SPEED, 1.2, AttributeModifier.Operation.MULTIPLY_BASE);
        this.m_19472_(Attributes.f_22285_, DEFENSE, 0.2, AttributeModifier.Operation.MULTIPLY_BASE);
        
    }
    
    /**
     * The empty list leaves no ItemStack able to cure the effect.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
     }
    
}
