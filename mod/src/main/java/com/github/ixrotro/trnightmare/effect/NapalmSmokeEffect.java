/*
 * Harmful effect that slows movement by a fraction chosen by whoever constructs it.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class NapalmSmokeEffect extends TensuraMobEffect {
    public NapalmSmokeEffect(double slow) {
        super(MobEffectCategory.HARMFUL, 0x3A3A3A);

        // The caller's slow value is negated and applied as ADD_MULTIPLIED_TOTAL, so a slow of 0.3
        // multiplies final speed by 0.7 at amplifier 0.
        this.addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "napalm_smoke_slow"),
                -slow,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }
}
