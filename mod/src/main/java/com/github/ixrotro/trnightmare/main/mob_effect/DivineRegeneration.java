/*
 * Raises movement and attack speed by half through modifiers registered at construction. It also
 * heals a share of max health once per second on the server.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DivineRegeneration extends MobEffect {
    private static final ResourceLocation SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_regen_speed");
    private static final ResourceLocation ATTACK_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_regen_attack_speed");

    public DivineRegeneration(MobEffectCategory category, int color) {
        super(category, color);
        // +50% movement speed
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, SPEED_MODIFIER, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // +50% attack speed
        this.addAttributeModifier(Attributes.ATTACK_SPEED, ATTACK_SPEED_MODIFIER, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        // The parent call runs first; its result is not used, since this method returns true.
        super.applyEffectTick(livingEntity, amplifier);
        // Healing happens only on the server; client calls do nothing beyond the parent call.
        if (!livingEntity.level().isClientSide()) {
            // Heal 1% of max HP per second.
            float healAmount = livingEntity.getMaxHealth() * 0.01F;
            // Example: 40 max health heals 0.4 per firing; the amount does not depend on the
            // amplifier.
            livingEntity.heal(healAmount);
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Tick once per second.
        return duration % 20 == 0;
    }
}
