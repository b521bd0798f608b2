/*
 * Harmful, incurable debuff that lowers an entity's final maximum health by 10% and its movement,
 * attack and chant speed by 6% per level. It does this through four ADD_MULTIPLIED_TOTAL modifiers
 * that are registered once, in the constructor.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.EffectCure;

/**
 * Reduces Max HP by 10% and Movement Speed, Attack Speed and Chant Speed by 6%.
 * Cannot be cured.
 */
public class StolenTimeEffect extends TensuraMobEffect {

    public StolenTimeEffect() {
        super(MobEffectCategory.HARMFUL, 0x8C8478);

        addAttributeModifier(Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "stolen_time_health"),
                -0.10,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // For example, a movement speed of 0.1 becomes 0.1 × 0.94 = 0.094 at level I.
        addAttributeModifier(Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "stolen_time_speed"),
                -0.06,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        addAttributeModifier(Attributes.ATTACK_SPEED,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "stolen_time_attack_speed"),
                -0.06,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        addAttributeModifier(TensuraAttributes.CHANT_SPEED,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "stolen_time_chant_speed"),
                -0.06,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Nothing is added to the cure set, so no cure item or action removes the effect and it lasts
     * until its duration runs out.
     */
    @Override
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effectInstance) {
    }
}
