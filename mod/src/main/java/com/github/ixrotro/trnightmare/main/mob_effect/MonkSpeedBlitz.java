/*
 * Defines a status effect that triples attack speed while active by registering one attribute
 * modifier in its constructor, so the game applies and removes the modifier along with the effect.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MonkSpeedBlitz extends MobEffect {

    /**
     * Fixed id that marks this modifier on the attack speed attribute and keeps it apart from
     * modifiers added under other ids.
     */
    private static final ResourceLocation COKED_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "monk_speed_blitz/attack_speed");

    /**
     * Category and color pass straight to MobEffect, and every instance gets the same modifier.
     */
    public MonkSpeedBlitz(MobEffectCategory category, int color) {
        super(category, color);

        // ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + 2.0, so attack speed 4.0 becomes
        // 12.0.
        this.addAttributeModifier(
                Attributes.ATTACK_SPEED,
                COKED_SPEED,
                2.0, // +200%
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

}
