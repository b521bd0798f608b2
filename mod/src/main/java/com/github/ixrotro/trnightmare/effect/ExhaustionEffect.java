/*
 * Registers two modifiers in the constructor and has no tick logic, so the base effect applies
 * them and removes them along with the effect.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Slows movement and aura regeneration.
 */
public class ExhaustionEffect extends MobEffect {
    private static final ResourceLocation SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "exhaustion_speed");
    private static final ResourceLocation AURA =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "exhaustion_aura_regen");

    public ExhaustionEffect() {
        super(MobEffectCategory.HARMFUL, 0x6E7B8B);

        // ADD_MULTIPLIED_TOTAL with -0.25 scales the final value by 0.75, so a movement speed of
        // 0.1 becomes 0.075.
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, SPEED,
                -0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // The aura regeneration multiplier is cut by the same factor, from 1.0 to 0.75.
        this.addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AURA,
                -0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
