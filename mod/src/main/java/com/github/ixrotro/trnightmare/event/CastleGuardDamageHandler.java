/*
 * Hooks damage, effect and tick events for Castle Guard. Incoming damage is cancelled when
 * CastleGuardHelper says so for that source. Harmful effects from another source are blocked while
 * god mode is active. Every 10 ticks, the effect is re-synced for entities that have a Castle
 * Guard timer or the effect. A death also removes the entity from the subordinate registry.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.SubordinateRegistry;
import com.github.ixrotro.trnightmare.util.CastleGuardHelper;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Castle Guard god mode: cancels incoming damage and harmful effects from a source other than the
 * entity itself, and keeps the Castle Guard effect in sync.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CastleGuardDamageHandler {

    private CastleGuardDamageHandler() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Whether to cancel depends on both the victim and the damage source, and is decided by
        // the helper.
        if (CastleGuardHelper.cancelGodModeDamage(victim, event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Runs for every living entity that dies, whether or not it had Castle Guard.
        SubordinateRegistry.forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity victim = event.getEntity();
        // Only runs on the server.
        if (victim.level().isClientSide()) {
            return;
        }
        var effect = event.getEffectInstance().getEffect().value();
        // Beneficial and neutral effects always apply.
        if (effect.getCategory() != MobEffectCategory.HARMFUL) {
            return;
        }
        // Effects with no source, or applied by the entity itself, still apply during god mode.
        if (event.getEffectSource() == null || event.getEffectSource() == victim) {
            return;
        }
        if (CastleGuardHelper.isGodModeActive(victim)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
            return;
        }
        // Checks only when tickCount is a multiple of 10, so each entity is checked at most once
        // every 10 ticks.
        if (living.tickCount % 10 != 0) {
            return;
        }
        // Runs when a timer is set or the effect is still present, so an effect left over after
        // its timer has lapsed still goes through syncEffect.
        if (CastleGuardHelper.getActiveUntil(living) > 0 || living.hasEffect(NightmareMobEffects.CASTLE_GUARD)) {
            CastleGuardHelper.syncEffect(living);
        }
    }
}
