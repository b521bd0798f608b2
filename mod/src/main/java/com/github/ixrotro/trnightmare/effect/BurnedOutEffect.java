/*
 * Defines a harmful effect whose only behavior is one modifier that halves the magicule
 * regeneration multiplier. It also exposes a public flame damage multiplier constant of 0.2.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class BurnedOutEffect extends MobEffect {
    public static final float FLAME_DAMAGE_MULTIPLIER = 0.2F;
    private static final ResourceLocation MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "burned_out_magicule_regen");

    public BurnedOutEffect() {
        super(MobEffectCategory.HARMFUL, 0x5A2A22);
        // Multiplying the total by -0.5 leaves a factor of 0.5, so a multiplier of 1.0 drops to
        // 0.5.
        addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MAGICULE_REGEN, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
