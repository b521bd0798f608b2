/*
 * Mob effect whose only action is to raise attack speed. The caller supplies the category and
 * color, so registration decides how it is classed and shown.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MonkSpeedBlitz extends MobEffect {
    // Static ResourceLocation for the modifier
    private static final ResourceLocation COKED_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "monk_speed_blitz/attack_speed");

    public MonkSpeedBlitz(MobEffectCategory category, int color) {
        super(category, color);

        // ADD_MULTIPLIED_TOTAL with 2.0 multiplies the final attack speed by (1 + 2.0), so at
        // amplifier 0 a speed of 4.0 becomes 12.0.
        this.addAttributeModifier(
                Attributes.ATTACK_SPEED,
                COKED_SPEED,
                2.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }
}
