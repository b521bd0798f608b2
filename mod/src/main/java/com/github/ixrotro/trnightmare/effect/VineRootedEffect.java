package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.subclass.IFlying;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Rooted in place. Movement, flying speed and jump strength are scaled to zero, flight and
 * riding are cancelled, and airborne entities are dragged straight down until they land.
 */
public class VineRootedEffect extends TensuraMobEffect {

    /**
     * One ID serves all three modifiers because modifier IDs only need to be unique within each
     * attribute.
     */
    private static final ResourceLocation MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "vine_rooted");

    /** Downward pull applied each tick while airborne and rooted. */
    private static final double PULL_SPEED = 1.2D;

    public VineRootedEffect() {
        super(MobEffectCategory.HARMFUL, new Color(46, 160, 70).getRGB());
        addAttributeModifier(Attributes.MOVEMENT_SPEED, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FLYING_SPEED, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Motion and flight are set only on the server; returning true keeps the effect on the
        // client.
        if (entity.level().isClientSide()) return true;

        // Non-creative, non-spectator players lose flight and elytra gliding.
        if (entity instanceof Player player && !player.isCreative() && !player.isSpectator()) {
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
            // Elytra gliding would otherwise continue despite the zeroed speeds.
            if (player.isFallFlying()) player.stopFallFlying();
        }

        // Flying mobs are grounded and riders dismounted.
        if (entity instanceof IFlying flying && flying.isFlying()) flying.setFlying(false);
        // Riding would let the mount carry the rooted entity.
        if (entity.isPassenger()) entity.stopRiding();

        Vec3 motion = entity.getDeltaMovement();
        // On the ground, downward y is kept so falling still works, while jumps and horizontal
        // drift are cancelled.
        if (entity.onGround()) {
            // On the ground: cancel horizontal and upward motion.
            entity.setDeltaMovement(0, Math.min(0, motion.y), 0);
        } else {
            // Airborne: strip velocity and drag straight down until contact.
            entity.setDeltaMovement(0, -PULL_SPEED, 0);
            // Resetting fall distance stops the forced 1.2-block-per-tick pull from causing fall
            // damage on landing.
            entity.fallDistance = 0;
        }
        // Marks the motion so it is sent to the client; players otherwise keep their client-side
        // velocity.
        entity.hurtMarked = true;
        return true;
    }
}
