/*
 * Harmful effect that lowers spiritual health regeneration by a quarter while active.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * コア損傷状態。
 * ｰ Spiritual Health Regeneration -25%
 */
public class CoreDamageEffect extends TensuraMobEffect {

    public CoreDamageEffect() {
        super(MobEffectCategory.HARMFUL, Color.BLACK.getRGB());

        // ADD_MULTIPLIED_TOTAL with -0.25 multiplies the final value by 0.75, so a regeneration of
        // 8 becomes 6. getDelegate supplies the attribute holder that addAttributeModifier
        // expects.
        this.addAttributeModifier(
                TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION.getDelegate(),
                ResourceLocation.fromNamespaceAndPath("trnightmare", "core_damage"),
                -0.25,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
