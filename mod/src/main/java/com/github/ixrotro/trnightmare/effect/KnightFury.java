/*
 * Grants three attribute changes while active: faster movement, more attack damage and less armor,
 * each computed as a share of the base value. The modifiers are registered once in the constructor
 * and are applied and removed by the inherited MobEffect logic. No per-tick work happens because
 * shouldApplyEffectTickThisTick always declines.
 */
package com.github.ixrotro.trnightmare.effect;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class KnightFury extends MobEffect {

    protected static final ResourceLocation SPEED_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_fury_speed");
    protected static final ResourceLocation ATTACK_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_fury_attack");
    protected static final ResourceLocation ARMOR_REDUCTION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_fury_armor");

    public KnightFury(MobEffectCategory category, int color) {
        super(category, color);
        // ADD_MULTIPLIED_BASE adds a share of the base value. At amplifier 0, a base speed of 0.1
        // gains 0.03, a base attack of 1.0 gains 0.5 and a base armor of 10 loses 2.
        this.addAttributeModifier(
                Attributes.MOVEMENT_SPEED, SPEED_BOOST, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        this.addAttributeModifier(
                Attributes.ATTACK_DAMAGE, ATTACK_BOOST, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        this.addAttributeModifier(
                Attributes.ARMOR, ARMOR_REDUCTION, -0.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Never reached, since shouldApplyEffectTickThisTick returns false on every tick.
        return false;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /**
     * Returns an empty list that cannot be modified, so callers receive no items and cannot add
     * any.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }

}
