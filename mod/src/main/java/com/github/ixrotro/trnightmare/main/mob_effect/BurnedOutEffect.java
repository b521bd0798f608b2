/*
 * Harmful effect that halves magicule regeneration while it is active.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * 燃え尽き状態の弱体。
 * ・Magicule Regeneration -50%
 */
public class BurnedOutEffect extends MobEffect {
    /**
     * Public constant for other code to read. The effect itself applies only the regeneration
     * modifier below.
     */
    public static final float FLAME_DAMAGE_MULTIPLIER = 0.2f;

    private static final ResourceLocation MAGICULE_REGEN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "burned_out_magicule_regen");

    public BurnedOutEffect() {
        super(MobEffectCategory.HARMFUL, 0x5A2A22);
        // ADD_MULTIPLIED_TOTAL with -0.5 multiplies the final value by 0.5, so a regeneration
        // multiplier of 1.2 becomes 0.6.
        this.addAttributeModifier(
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                MAGICULE_REGEN,
                -0.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
