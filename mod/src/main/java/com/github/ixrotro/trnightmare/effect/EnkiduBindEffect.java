/*
 * Builds a harmful mob effect that holds a set of the host's attributes at zero through modifiers
 * fixed once in the constructor, and on each server tick passes the host to
 * EnkiduChainHooks.tickHost and switches off flight. The constructor and the optional-attribute
 * helper put the same identifier on every modifier. shouldApplyEffectTickThisTick makes the game
 * call applyEffectTick every tick, and applyEffectTick then returns early on the client.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.entity.mysticism.EnkiduChainHooks;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.subclass.IFlying;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.awt.Color;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Enkidu Chains bind. Zeroes the host's movement, flight, attack, jump, reach, swimming and
 * energy regeneration (plus Tensura's dodge chances when those attributes exist), ticks the
 * chain hooks and keeps the host from flying while the effect lasts.
 */
public class EnkiduBindEffect extends TensuraMobEffect {
    /**
     * One id serves every attribute below, since each attribute keys its modifiers separately and
     * the same id on different attributes does not clash.
     */
    protected static final ResourceLocation MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "enkidu_bind"
    );

    public EnkiduBindEffect() {
        super(MobEffectCategory.HARMFUL, new Color(212, 175, 55).getRGB());

        // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so an amount of -1
        // gives a factor of zero: a movement speed of 0.1 becomes 0.1 × (1 − 1) = 0.
        this.addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        this.addAttributeModifier(
                Attributes.FLYING_SPEED,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        this.addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        this.addAttributeModifier(
                Attributes.ATTACK_SPEED,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        this.addAttributeModifier(
                Attributes.JUMP_STRENGTH,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        this.addAttributeModifier(
                Attributes.BLOCK_INTERACTION_RANGE,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        this.addAttributeModifier(
                ManasCoreAttributes.SWIM_SPEED_MULTIPLIER,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        this.addAttributeModifier(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        this.addAttributeModifier(
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                MODIFIER_ID,
                -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // These two attributes are looked up by name instead of by field, so the effect still
        // builds when the registry has no entry for them.
        addTensuraAttributeIfPresent("melee_dodge_chance");
        addTensuraAttributeIfPresent("projectile_dodge_chance");
    }

    private void addTensuraAttributeIfPresent(String path) {
        ResourceKey<Attribute> key = ResourceKey.create(
                Registries.ATTRIBUTE,
                ResourceLocation.fromNamespaceAndPath("tensura", path)
        );

        // If the key is not in the attribute registry, the Optional is empty and no modifier is
        // added for that attribute, with no error.
        BuiltInRegistries.ATTRIBUTE.getHolder(key)
                .ifPresent(holder -> this.addAttributeModifier(
                        holder,
                        MODIFIER_ID,
                        -1,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                ));
    }

    /**
     * Server tick: updates the chain hooks for the host and turns off any flight,
     * both player ability flight and Tensura's IFlying flag.
     */
    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        Level level = entity.level();
        // Hooks and flight changes run only on the server; returning true still keeps the effect
        // active on the client.
        if (!(level instanceof ServerLevel)) {
            return true;
        }
        // If the host no longer has this bind, the early return skips both the hook tick and the
        // flight reset.
        MobEffectInstance instance = entity.getEffect(NightmareMobEffects.ENKIDU_BIND);
        if (instance == null) {
            return true;
        }
        EnkiduChainHooks.tickHost(entity);

        // No flight: shut off both player ability flight and Tensura's IFlying flag.
        if (entity instanceof Player player && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            // Sends the changed abilities to the client; without it the client would go on showing
            // the player as flying.
            player.onUpdateAbilities();
        }
        // Covers entities that fly through Tensura's IFlying flag rather than player abilities; an
        // entity that is both a player and IFlying gets both resets.
        if (entity instanceof IFlying flying && flying.isFlying()) {
            flying.setFlying(false);
        }

        return true;
    }

    /** Run every tick. */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Because this returns true every tick, flight is turned off again on the same tick it is
        // switched back on, for as long as the effect lasts.
        return true;
    }
}
