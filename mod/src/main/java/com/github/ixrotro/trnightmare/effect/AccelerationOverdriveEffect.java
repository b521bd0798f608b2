/*
 * A harmful effect that no item cures. Three fixed modifiers give it a small movement and attack
 * speed boost plus flat attack damage.
 */
package com.github.ixrotro.trnightmare.effect;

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
        // At amplifier 0 this is ×1.05 movement and attack speed and +5 damage. Vanilla scales
        // each by amplifier + 1, so amplifier 1 gives ×1.10 and +10.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, MOD_MOVE, 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, MOD_DAMAGE, 5.0, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_SPEED, MOD_ATK_SPD, 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Ticks only when the remaining duration is a multiple of 40 ticks, that is every 2
        // seconds.
        return duration % 40 == 0;
    }

    public List<ItemStack> getCurativeItems() {
        // An empty list, so no item is listed as curing it.
        return Collections.emptyList();
    }
}
