/*
 * Raises critical attack chance and attack speed by a share of their base values while the effect
 * is active. It does no per-tick work and has an empty cure list.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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

public class KnightResolve extends MobEffect{
    private static final ResourceLocation ATTACK_BOOST = ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_resolve/attack_speed");
    private static final ResourceLocation CRIT_BOOST = ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_resolve/crit");

    public KnightResolve(MobEffectCategory category, int color) {
        super(category, color);

        // Both modifiers add 0.4 × base value. For example, a base attack speed of 4 gains 1.6 at
        // level I. Vanilla multiplies the amount by amplifier + 1, so level II gains 3.2.
        this.addAttributeModifier(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE,
                CRIT_BOOST,
                0.4,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        this.addAttributeModifier(
                Attributes.ATTACK_SPEED,
                ATTACK_BOOST,
                0.4,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return false;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // This always returns false, so the tick body is never invoked and only the modifiers
        // matter.
        return false;
    }

    public List<ItemStack> getCurativeItems() {
        // Returns the shared immutable empty list, which callers cannot modify.
        return Collections.emptyList();
    }
}
