/*
 * Raises movement speed and attack damage and lowers armor, each by a share of the base value,
 * through modifiers registered in the constructor. The effect does no per-tick work and returns an
 * empty cure list.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class KnightFury extends MobEffect{
    protected static final ResourceLocation SPEED_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_fury_speed");
    protected static final ResourceLocation ATTACK_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_fury_attack");
    protected static final ResourceLocation ARMOR_REDUCTION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "knight_fury_armor");

    public KnightFury(MobEffectCategory category, int color) {
        super(category, color);

        this.addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                SPEED_BOOST,
                0.3,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );

        this.addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                ATTACK_BOOST,
                0.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        this.addAttributeModifier(
                Attributes.ARMOR,
                ARMOR_REDUCTION,
                -0.20, // -20%
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return false;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // This always returns false, so applyEffectTick never runs and the effect acts only
        // through its modifiers.
        return false;
    }

    public List<ItemStack> getCurativeItems() {
        // Returns the shared immutable empty list, so callers cannot add cures to it.
        return Collections.emptyList();
    }
}
