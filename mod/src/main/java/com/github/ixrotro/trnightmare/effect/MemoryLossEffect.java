/*
 * Defines a harmful effect that lowers three dodge-related attributes while it is active. The
 * constructor registers one flat modifier per attribute, each with its own id. The effect base
 * applies and removes them together with the effect.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Memory Loss debuff.
 *
 * <p>Applies a flat -20 to three dodge-related attributes:
 * <ul>
 *   <li>{@link TensuraAttributes#AUTO_MELEE_DODGE_CHANCE}</li>
 *   <li>{@link TensuraAttributes#AUTO_PROJECTILE_DODGE_CHANCE}</li>
 *   <li>{@link TensuraAttributes#DODGE_NEGATE_CHANCE}</li>
 * </ul>
 */
public class MemoryLossEffect extends TensuraMobEffect {
    /**
     * All three modifiers share this value. With ADD_VALUE it is added before any multiplier
     * modifiers, so at amplifier 0 a dodge chance of 35 with no other modifiers becomes 15.
     */
    private static final double DODGE_PENALTY = -20.0;
    /**
     * Each modifier gets a distinct id in the mod namespace, so each can be told apart on its
     * attribute.
     */
    private static final ResourceLocation MELEE_DODGE =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "memory_loss_melee_dodge");
    private static final ResourceLocation PROJECTILE_DODGE =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "memory_loss_projectile_dodge");
    private static final ResourceLocation DODGE_NEGATE =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "memory_loss_dodge_negate");

    public MemoryLossEffect() {
        super(MobEffectCategory.HARMFUL, new Color(214, 186, 92).getRGB());
        this.addAttributeModifier(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,
            MELEE_DODGE, DODGE_PENALTY, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,
            PROJECTILE_DODGE, DODGE_PENALTY, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(TensuraAttributes.DODGE_NEGATE_CHANCE,
            DODGE_NEGATE, DODGE_PENALTY, AttributeModifier.Operation.ADD_VALUE);
    }
}
