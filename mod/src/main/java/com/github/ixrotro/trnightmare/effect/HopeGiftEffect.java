/*
 * Grants a flat critical attack chance bonus and raises both automatic dodge chances; it has no
 * tick behaviour of its own.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class HopeGiftEffect extends TensuraMobEffect {
    private static final ResourceLocation CRIT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "hopes_gift_crit");
    private static final ResourceLocation MELEE_DODGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "hopes_gift_melee_dodge");
    private static final ResourceLocation PROJ_DODGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "hopes_gift_proj_dodge");

    public HopeGiftEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700); // gold-ish

        // Added flat to the entity's existing crit chance, not scaled.
        this.addAttributeModifier(
                ManasCoreAttributes.CRITICAL_ATTACK_CHANCE,
                CRIT_ID, 100.0D, AttributeModifier.Operation.ADD_VALUE
        );

        // ADD_MULTIPLIED_TOTAL with 0.25 multiplies the final chance by 1.25 at amplifier 0, e.g.
        // 0.2 becomes 0.25. The projectile dodge below works the same way.
        this.addAttributeModifier(
                TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,
                MELEE_DODGE_ID, 0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        this.addAttributeModifier(
                TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,
                PROJ_DODGE_ID, 0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }
}
