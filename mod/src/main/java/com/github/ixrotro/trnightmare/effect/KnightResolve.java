/*
 * Raises critical-hit chance and attack speed by 40% of their base values while active. Two
 * modifiers are registered in the constructor and handled by the inherited MobEffect apply and
 * remove logic. The effect has no tick behaviour of its own.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class KnightResolve extends MobEffect {

    /**
     * Id for the attack-speed modifier, as its path and its use in the constructor show.
     */
    private static final ResourceLocation ATTACK_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_resolve/attack_speed");
    private static final ResourceLocation CRIT_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_resolve/crit");

    public KnightResolve(MobEffectCategory category, int color) {
        super(category, color);
        this.addAttributeModifier(
                ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, CRIT_BOOST, 0.4, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        // At amplifier 0, a player's base attack speed of 4.0 gains 1.6, giving 5.6.
        this.addAttributeModifier(
                Attributes.ATTACK_SPEED, ATTACK_BOOST, 0.4, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Unreachable, because shouldApplyEffectTickThisTick always returns false.
        return false;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /**
     * Gives an empty list that cannot be modified, so callers receive no items.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }

}
