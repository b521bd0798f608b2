/*
 * Harmful effect that cuts attack damage by a flat amount through one modifier registered in the
 * constructor.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class OverheatEffect extends MobEffect {
    /**
     * The id is public, so other code can find or remove this modifier on ATTACK_DAMAGE.
     */
    public static final ResourceLocation ATTACK_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "overheat_attack");

    /**
     * ADD_VALUE applies before multipliers, so at amplifier 0, 7 attack damage drops to -3, which
     * the attribute's range clamps to 0.
     */
    public OverheatEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF4400); // Orange/Fire color
        // Reduce attack damage by a flat 10
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, ATTACK_ID, -10.0, AttributeModifier.Operation.ADD_VALUE);
    }
}
