/*
 * Drives the chain visual for the Enkidu bind effect from NeoForge events, storing its state in
 * the bound entity's persistent data: the chain entity's UUID, a phase, a forming progress count
 * and the tick forming began. Adding the effect spawns a fresh chain in the forming phase. Removal
 * or expiry marks the phase as dissolving, and the host's next tick discards the chain with a
 * break sound and wipes the keys. Death, or a tick that finds the effect gone outside dissolving,
 * clears the chain silently. tickHost counts forming progress up to the active phase.
 */
package com.github.ixrotro.trnightmare.entity.mysticism;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Applies and ticks Enkidu Bind visual state (chain forms while bound, vanishes when removed). */
@EventBusSubscriber(modid = "trnightmare")
public final class EnkiduChainHooks {

    /**
     * Keys in the host's persistent data; the chain UUID key's presence marks a host as having a
     * chain.
     */
    public static final String TAG_CHAIN_ENTITY_UUID = "trnightmare_enkidu_chain_entity";
    public static final String TAG_CHAIN_PHASE = "trnightmare_enkidu_chain_phase";
    public static final String TAG_CHAIN_PROGRESS = "trnightmare_enkidu_chain_progress";
    public static final String TAG_FORM_START = "trnightmare_enkidu_form_start";

    /**
     * A missing phase key reads as 0, so a host with no phase stored counts as forming.
     */
    public static final int PHASE_FORMING = 0;
    public static final int PHASE_ACTIVE = 1;
    public static final int PHASE_DISSOLVING = 2;
    /**
     * Forming lasts 40 tickHost calls, two seconds when called once per tick at 20 ticks per
     * second.
     */
    private static final int FORMING_TICKS = 40;

    private EnkiduChainHooks() {
    }

    public static void applyBind(LivingEntity caster, LivingEntity target, int durationTicks) {
        // Amplifier 0, not ambient, no particles, but the status icon is shown.
        MobEffectInstance bind = new MobEffectInstance(
                NightmareMobEffects.ENKIDU_BIND, durationTicks, 0, false, false, true);
        target.addEffect(bind);
        if (!target.level().isClientSide()) {
            beginForming(target);
            // A null player sends the sound to every nearby player.
            target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 0.85F);
        }
    }

    public static void tickHost(LivingEntity host) {
        // Progress only advances on the server and only while the bind effect is present.
        if (host.level().isClientSide() || !(host.level() instanceof ServerLevel sl)) return;
        if (!host.hasEffect(NightmareMobEffects.ENKIDU_BIND)) return;

        CompoundTag data = host.getPersistentData();
        int phase = data.getInt(TAG_CHAIN_PHASE);
        if (phase == PHASE_FORMING) {
            // Example: progress 39 becomes 40 on this call, which meets FORMING_TICKS and switches
            // the phase to active; later calls leave an active host unchanged.
            int progress = data.getInt(TAG_CHAIN_PROGRESS) + 1;
            data.putInt(TAG_CHAIN_PROGRESS, progress);
            if (progress >= FORMING_TICKS) {
                data.putInt(TAG_CHAIN_PHASE, PHASE_ACTIVE);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // This runs for every entity tick, so the cheap side and key checks come first and return
        // early for most entities.
        if (!(event.getEntity() instanceof LivingEntity host) || host.level().isClientSide()) return;
        if (!(host.level() instanceof ServerLevel sl)) return;

        CompoundTag data = host.getPersistentData();
        if (!data.contains(TAG_CHAIN_ENTITY_UUID)) return;

        int phase = data.getInt(TAG_CHAIN_PHASE);
        // Dissolving is checked before the effect, because removal and expiry set this phase
        // exactly when the effect is gone; this path clears the chain with the break sound.
        if (phase == PHASE_DISSOLVING) {
            tickDissolve(host, sl);
            return;
        }

        // The effect is gone but no dissolve was requested, so the chain is cleared without a
        // sound.
        if (!host.hasEffect(NightmareMobEffects.ENKIDU_BIND)) {
            clearChainEntity(host, false);
        }
    }

    private static void tickDissolve(LivingEntity host, ServerLevel level) {
        // Dissolving finishes in a single tick: the chain is discarded and the break sound plays
        // at once.
        clearChainEntity(host, true);
    }

    private static void beginForming(LivingEntity host) {
        // Any earlier chain is discarded first, so a re-applied bind replaces the previous chain
        // instead of leaving it untracked.
        clearChainEntity(host, false);
        CompoundTag data = host.getPersistentData();
        data.putInt(TAG_CHAIN_PHASE, PHASE_FORMING);
        data.putInt(TAG_CHAIN_PROGRESS, 0);
        data.putInt(TAG_FORM_START, host.tickCount);

        if (host.level() instanceof ServerLevel sl) {
            EnkiduChainEntity chain = new EnkiduChainEntity(host.level(), host);
            chain.setPos(host.getX(), host.getY(), host.getZ());
            sl.addFreshEntity(chain);
            // The UUID is stored only after the chain is added, and its presence is what lets
            // onEntityTick act on this host.
            data.putUUID(TAG_CHAIN_ENTITY_UUID, chain.getUUID());
        }
    }

    private static void beginDissolving(LivingEntity host) {
        CompoundTag data = host.getPersistentData();
        // With no chain tracked there is nothing to dissolve, so no phase is written.
        if (!data.contains(TAG_CHAIN_ENTITY_UUID)) return;
        data.putInt(TAG_CHAIN_PHASE, PHASE_DISSOLVING);
    }

    public static void clearChainEntity(LivingEntity host, boolean playSound) {
        // On a client this does nothing, and the stored data is left alone.
        if (!(host.level() instanceof ServerLevel sl)) return;
        CompoundTag data = host.getPersistentData();
        if (data.hasUUID(TAG_CHAIN_ENTITY_UUID)) {
            UUID id = data.getUUID(TAG_CHAIN_ENTITY_UUID);
            Entity entity = sl.getEntity(id);
            // The chain may already be gone or unloaded, in which case the lookup gives null and
            // only the keys are cleared.
            if (entity != null) {
                entity.discard();
            }
        }
        // All four keys are removed whether or not the chain entity was found, returning the host
        // to its unbound state.
        data.remove(TAG_CHAIN_ENTITY_UUID);
        data.remove(TAG_CHAIN_PHASE);
        data.remove(TAG_CHAIN_PROGRESS);
        data.remove(TAG_FORM_START);
        if (playSound) {
            host.level().playSound(null, host.getX(), host.getY(), host.getZ(),
                    SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 0.8F, 0.9F);
        }
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null || !inst.is(NightmareMobEffects.ENKIDU_BIND)) return;
        if (!event.getEntity().level().isClientSide()) {
            beginForming(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        // Remove covers explicit removal and compares by effect key; natural timeout arrives
        // through Expired below.
        if (!event.getEffect().is(NightmareMobEffects.ENKIDU_BIND.getKey())) return;
        LivingEntity host = event.getEntity();
        if (!host.level().isClientSide()) {
            beginDissolving(host);
        }
    }

    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null || !inst.is(NightmareMobEffects.ENKIDU_BIND)) return;
        if (!event.getEntity().level().isClientSide()) {
            beginDissolving(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Death clears the chain silently; on the client the call returns without effect.
        clearChainEntity(event.getEntity(), false);
    }
}
