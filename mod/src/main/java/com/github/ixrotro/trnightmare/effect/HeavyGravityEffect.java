package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Harmful effect that makes the wearer heavier, weaker at jumping, slower, grounds non-creative
 * flyers and drags airborne motion down each tick.
 */
public class HeavyGravityEffect extends TensuraMobEffect {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "effect.heavy_gravity");

    public HeavyGravityEffect() {
        super(MobEffectCategory.HARMFUL, new Color(110, 40, 170).getRGB()); // purple
        // Stronger gravity with increasing levels (multiplies base gravity)
        addAttributeModifier(Attributes.GRAVITY, ID, AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
                amp -> 1.5D * (amp + 1));
        // Make jumping weaker (negative multiplies final jump strength). Scales with level, capped at -1.0 (full).
        addAttributeModifier(Attributes.JUMP_STRENGTH, ID, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0D, -0.5D - (0.25D * amp)));
        // Extra debuff: slow movement by level (capped to -90%)
        addAttributeModifier(Attributes.MOVEMENT_SPEED, ID, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-0.9D, -0.25D - (0.15D * amp)));
        // Reduce safe fall distance slightly
        addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, ID, AttributeModifier.Operation.ADD_VALUE,
                amp -> -2D);
    }

    /**
     * Runs every tick so the downward drag and the flight lock are applied continuously.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Disable flying abilities for players while affected
        if (entity instanceof Player player) {
            // Creative and spectator players keep their flight.
            if (player.getAbilities().flying && !player.isCreative() && !player.isSpectator()) {
                player.getAbilities().flying = false;
                // Pushes the changed abilities to the client so flight actually stops there.
                player.onUpdateAbilities();
            }
        }
        // Enforce downward drift when airborne and not in water to feel heavier
        if (!entity.onGround() && !entity.isInWater()) {
            Vec3 v = entity.getDeltaMovement();
            // Example: amplifier 0 subtracts 0.12 per tick and amplifier 2 subtracts 0.28.
            double drop = 0.12D + 0.08D * amplifier; // stronger with level
            double x = v.x * 0.9D;
            double z = v.z * 0.9D;
            double y = Math.min(v.y - drop, v.y); // never increase upward speed
            entity.setDeltaMovement(x, y, z);
            // Flags the entity so the changed velocity is sent to the client.
            entity.hurtMarked = true;
        }
        return true;
    }
}
