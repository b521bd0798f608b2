package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Weightlessness — cancels gravity, slows movement and lifts the target gently
 * upward with a capped rise speed.
 */
public class WeightlessEffect extends TensuraMobEffect {
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "effect.weightless");

    public WeightlessEffect() {
        super(MobEffectCategory.HARMFUL, new Color(200, 150, 255).getRGB());
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + x), so -1.0 takes gravity to zero at
        // every amplifier.
        addAttributeModifier(Attributes.GRAVITY, ID, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amplifier -> -1.0);
        // Movement speed drops to 40% of its total, independent of amplifier.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, ID, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amplifier -> -0.6);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs every tick so the lift and damping stay smooth instead of pulsing.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Damp horizontal motion and push upward, capping the rise speed.
        // Higher amplifier gives a stronger lift and a higher cap.
        Vec3 v = entity.getDeltaMovement();
        // Amplifier 0 gives lift 0.03 and cap 0.18; amplifier 2 gives 0.06 and 0.30.
        double lift = 0.03 + 0.015 * amplifier;
        double cap = 0.18 + 0.06 * amplifier;
        // The cap also pulls down any faster upward speed, such as a knockback launch. Horizontal
        // speed decays by 8% per tick.
        entity.setDeltaMovement(v.x * 0.92, Math.min(cap, v.y + lift), v.z * 0.92);
        // Cleared every tick so no fall damage builds up while floating.
        entity.fallDistance = 0.0F;
        // Marks the velocity change so the server sends the new motion to the client.
        entity.hurtMarked = true;
        return true;
    }
}
