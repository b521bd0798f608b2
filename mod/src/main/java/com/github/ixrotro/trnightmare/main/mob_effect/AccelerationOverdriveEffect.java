/*
 * Defines a harmful effect whose only work is three attribute modifiers added in the constructor:
 * small multiplicative boosts to movement and attack speed, plus a flat attack damage bonus.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class AccelerationOverdriveEffect extends MobEffect {

    private static final ResourceLocation MOD_MOVE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "acceleration_overdrive/move");
    private static final ResourceLocation MOD_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "acceleration_overdrive/damage");
    private static final ResourceLocation MOD_ATK_SPD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "acceleration_overdrive/attack_speed");

    public AccelerationOverdriveEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF4500);
        // Vanilla multiplies each amount by amplifier plus one. At level I, movement and attack
        // speed gain 5 percent of their final value and damage gains 5; at level III these become
        // 15 percent and 15.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, MOD_MOVE,
                0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, MOD_DAMAGE,
                5.0, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_SPEED, MOD_ATK_SPD,
                0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 40 == 0;
    }

    /**
     * Returns an empty list, so no item is listed as able to cure the effect.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
}
