/*
 * Defines a harmful lock effect that applies one shared multiplied modifier to movement, flight,
 * jump, reach, follow range, swim, lava and glide speeds, attack stats, and aura and magicule
 * regeneration. Every 10 ticks on the server, it also forces flying players and flying mobs out of
 * flight. Clients do nothing in the tick hook.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.subclass.IFlying;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CadenceWhiteLockEffect extends TensuraMobEffect {
    /**
     * One id is reused across all the attributes below. This works because modifiers are keyed per
     * attribute.
     */
    private static final ResourceLocation MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "cadence_white_lock");

    public CadenceWhiteLockEffect() {
        super(MobEffectCategory.HARMFUL, new Color(240, 248, 255).getRGB());
        // At amplifier 0 the ADD_MULTIPLIED_TOTAL factor is 1 + (-1) = 0, which zeroes the final
        // value. For example, a movement speed of 0.1 becomes 0.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FLYING_SPEED, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_SPEED, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.BLOCK_INTERACTION_RANGE, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FOLLOW_RANGE, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(ManasCoreAttributes.LAVA_SPEED_MULTIPLIER, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(ManasCoreAttributes.GLIDE_SPEED_MULTIPLIER, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MODIFIER, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The effect ticks every 10 ticks, so a player who switches flight back on drops again
        // within half a second.
        return duration % 10 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        Level level = entity.level();
        // Only the server changes flight state. On a client level the tick exits early and keeps
        // the effect.
        if (!(level instanceof ServerLevel)) return true;

        // Only the active flying flag is cleared. mayfly stays as it was, and onUpdateAbilities
        // pushes the change to the player.
        if (entity instanceof Player player && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }

        // Mobs that implement IFlying have their own flight flag, which is turned off separately
        // from player abilities.
        if (entity instanceof IFlying flying && flying.isFlying()) flying.setFlying(false);
        return true;
    }
}
