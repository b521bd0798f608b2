/*
 * Harmful mob effect that freezes the entity in projection glass. Modifiers of -1.0
 * ADD_MULTIPLIED_TOTAL drop movement, attack, reach, follow range, swim, lava and glide speed and
 * aura and magicule regeneration to zero, plus three tensura dodge attributes when they are
 * registered. Every 10 ticks on the server it keeps the frame up and turns off flight. The nested
 * Events listener shatters the glass on a big hit: it stores the knockback through
 * ProjectionGlassBreakEffects.markShatterKnockback, removes the effect and triples the damage, and
 * ProjectionGlassBreakEffects.playGlassEnd consumes that stored push.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.entity.projection.ProjectionGlassFrameHooks;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Encases the entity in projection glass: movement, attack, range and regeneration attributes are
 * zeroed, flight is switched off and the glass frame is kept up (see {@link ProjectionGlassFrameHooks}).
 * A hit above {@link #SHATTER_DAMAGE_THRESHOLD} shatters the glass.
 */
public class ProjectionGlassEffect extends TensuraMobEffect {

    /** Incoming damage above this shatters the glass effect and triggers knockback. */
    public static final float SHATTER_DAMAGE_THRESHOLD = 25F;

    /** Multiplier applied to the damage of the hit that shatters the glass. */
    public static final float SHATTER_DAMAGE_MULTIPLIER = 3F;

    /**
     * One id for every modifier; each targets a different attribute, so they don't collide.
     * ADD_MULTIPLIED_TOTAL with -1.0 scales the final value by 1 + (-1) = 0, e.g. movement speed
     * 0.1 becomes 0.
     */
    protected static final ResourceLocation MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_glass");

    public ProjectionGlassEffect() {
        super(MobEffectCategory.HARMFUL, new Color(112, 5, 5).getRGB());
        addAttributeModifier(Attributes.MOVEMENT_SPEED, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FLYING_SPEED, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_SPEED, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.BLOCK_INTERACTION_RANGE, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FOLLOW_RANGE, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(ManasCoreAttributes.LAVA_SPEED_MULTIPLIER, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(ManasCoreAttributes.GLIDE_SPEED_MULTIPLIER, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // These are looked up by id at construction instead of through a typed holder, so a
        // missing dodge attribute is skipped without error.
        addTensuraAttributeIfPresent("melee_dodge_chance");
        addTensuraAttributeIfPresent("projectile_dodge_chance");
        addTensuraAttributeIfPresent("dodge_negate_chance");
    }

    private void addTensuraAttributeIfPresent(String path) {
        ResourceKey<Attribute> key = ResourceKey.create(Registries.ATTRIBUTE,
                ResourceLocation.fromNamespaceAndPath("tensura", path));
        BuiltInRegistries.ATTRIBUTE.getHolder(key)
                .ifPresent(holder -> addAttributeModifier(holder, MODIFIER_ID, -1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level() instanceof ServerLevel) {
            // The instance is re-fetched to make sure the effect is still present before touching
            // the frame or flight.
            MobEffectInstance instance = entity.getEffect(NightmareMobEffects.PROJECTION_GLASS);
            if (instance == null) {
                return true;
            }
            ProjectionGlassFrameHooks.ensureFrame(entity);
            // Flight is switched off while the effect lasts.
            if (entity instanceof Player player && player.getAbilities().flying) {
                // onUpdateAbilities pushes the flight change to the client; the early return skips
                // the IFlying branch for players.
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                return true;
            }
            // Entities that fly through the IFlying interface have their own flag, switched off
            // here.
            if (entity instanceof IFlying flying && flying.isFlying()) {
                flying.setFlying(false);
            }
        }
        // Returning true keeps the effect running instead of ending it.
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The tick body runs only when the remaining duration is a multiple of 10, which is every
        // 10 ticks for a counting-down effect.
        return duration % 10 == 0;
    }

    /** Shatters the effect (knockback + multiplied damage) on big hits, right before they land. */
    @EventBusSubscriber(modid = "trnightmare")
    public static final class Events {

        private Events() {
        }

        /**
         * Hits up to {@link #SHATTER_DAMAGE_THRESHOLD} pass unchanged; anything larger shatters the glass,
         * queues the knockback and lands multiplied by {@link #SHATTER_DAMAGE_MULTIPLIER}.
         */
        @SubscribeEvent
        public static void onIncomingDamage(LivingIncomingDamageEvent event) {
            // Damage is judged only on the server, where the effect removal and stored knockback
            // take effect.
            if (!(event.getEntity() instanceof LivingEntity target) || target.level().isClientSide()) {
                return;
            }
            if (!target.hasEffect(NightmareMobEffects.PROJECTION_GLASS)) {
                return;
            }
            float amount = event.getAmount();
            // Exactly 25 passes unchanged, while 26 shatters: 26 is stored for knockback and 78
            // lands.
            if (amount <= SHATTER_DAMAGE_THRESHOLD) {
                return;
            }
            // Shatter: store the knockback while the damage source is at hand, then remove the effect.
            ProjectionGlassBreakEffects.markShatterKnockback(target, event);
            // Removing the effect here means any later hit, even in the same tick, finds no glass
            // and is neither tripled nor stored again.
            target.removeEffect(NightmareMobEffects.PROJECTION_GLASS);
            event.setAmount(amount * SHATTER_DAMAGE_MULTIPLIER);
        }
    }
}
