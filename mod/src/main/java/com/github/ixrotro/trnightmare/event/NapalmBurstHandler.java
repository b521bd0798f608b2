/*
 * Runs Napalm Burst on tick events: each server tick hands off to NapalmBurstMagic.tickAll, and
 * each server-side living-entity tick handles the flames and smoke effects. Flames go out in water
 * or after enough crouching, and otherwise keep the entity burning. While either effect lasts, air
 * drains through a counter kept in persistent data, and Unconscious is added once air reaches
 * zero.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tick driver for Napalm Burst: delayed-blast scheduling (via the magic), per-entity flame
 * management (swim / crouch to extinguish), and out-of-air suffocation for afflicted targets.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NapalmBurstHandler {

    /**
     * Persistent-data keys: the air counter carried from one tick to the next, and the count of
     * consecutive crouching ticks.
     */
    private static final String TAG_AIR = "trnightmareNapalmAir";
    private static final String TAG_CROUCH = "trnightmareNapalmCrouch";
    /** 1 bubble = 30 vanilla air ticks. */
    private static final int AIR_PER_BUBBLE = 30;

    private NapalmBurstHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        NapalmBurstMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
        // Nothing is done until both effect holders are bound in the registry.
        if (!NightmareMobEffects.NAPALM_FLAMES.isBound() || !NightmareMobEffects.NAPALM_SMOKE.isBound()) return;
        boolean flames = living.hasEffect(NightmareMobEffects.NAPALM_FLAMES);
        boolean smoke = living.hasEffect(NightmareMobEffects.NAPALM_SMOKE);
        CompoundTag data = living.getPersistentData();

        if (flames) {
            // tickFlames may remove the flames this tick, so the updated value decides below
            // whether air still drains.
            flames = tickFlames(living, data);
        } else if (data.contains(TAG_CROUCH)) {
            data.remove(TAG_CROUCH);
        }

        if (flames || smoke) {
            drainOxygen(living, data);
        } else if (data.contains(TAG_AIR)) {
            data.remove(TAG_AIR);   // reset the vanilla-air shadow counter once unafflicted
        }
    }

    /** @return {@code true} while the flames should keep burning. */
    private static boolean tickFlames(LivingEntity living, CompoundTag data) {
        boolean extinguished = living.isInWater();
        if (!extinguished && living.isCrouching()) {
            // Counts consecutive crouching ticks, and any tick out of a crouch resets it, so with
            // crouchSeconds 3 the entity must crouch 60 ticks in a row.
            int crouched = data.getInt(TAG_CROUCH) + 1;
            data.putInt(TAG_CROUCH, crouched);
            extinguished = crouched >= NapalmBurstMagic.CONFIG.crouchSeconds * 20;
        } else {
            data.remove(TAG_CROUCH);
        }
        if (extinguished) {
            living.removeEffect(NightmareMobEffects.NAPALM_FLAMES);
            living.clearFire();
            data.remove(TAG_CROUCH);
            living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 1.0F);
            return false;
        }
        // Refills burning to 40 ticks whenever it drops under 20, so the fire keeps going while
        // the effect lasts.
        if (living.getRemainingFireTicks() < 20) living.setRemainingFireTicks(40);
        return true;
    }

    /**
     * Drains air at {@code oxygenPerSecond}, keeping a shadow counter so air regained in
     * between ticks is ignored. Once depleted it applies the Unconscious effect.
     */
    private static void drainOxygen(LivingEntity living, CompoundTag data) {
        // Converts bubbles to air ticks: oxygenPerSecond 2 gives 2 * 30 / 20 = 3, subtracted on
        // each call, which happens once per entity tick; at least 1 is always taken.
        int drainPerSecond = Math.max(1,
                Math.round(NapalmBurstMagic.CONFIG.oxygenPerSecond * AIR_PER_BUBBLE / 20.0F));
        int realAir = living.getAirSupply();
        // Taking the smaller of real and stored air discards any air regained since the last call:
        // with stored 100 and real 104, draining continues from 100.
        int shadow = data.contains(TAG_AIR) ? Math.min(realAir, data.getInt(TAG_AIR)) : realAir;
        int newAir = Math.max(0, shadow - drainPerSecond);
        living.setAirSupply(newAir);
        data.putInt(TAG_AIR, newAir);

        // Unconscious is added only while it is absent, lasts unconsciousDuration seconds, and
        // shows no particles or icon.
        if (newAir <= 0 && NightmareMobEffects.UNCONSCIOUS.isBound()
                && !living.hasEffect(NightmareMobEffects.UNCONSCIOUS)) {
            living.addEffect(new MobEffectInstance(NightmareMobEffects.UNCONSCIOUS,
                    NapalmBurstMagic.CONFIG.unconsciousDuration * 20, 0, false, false, false));
        }
    }
}
