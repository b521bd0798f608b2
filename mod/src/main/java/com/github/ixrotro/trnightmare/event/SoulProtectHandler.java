package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.event.TensuraEntityEvents;

/**
 * Implements {@link NightmareMobEffects#SOUL_PROTECT}: while a living target carries the
 * effect, spiritual damage it would take is blocked.
 * <p>
 * Subscribes to {@link TensuraEntityEvents#SPIRITUAL_HURT_EVENT}; {@link #register()}
 * must be called once during setup.
 */
public final class SoulProtectHandler {
    private SoulProtectHandler() { }

    /**
     * Call once during setup.
     */
    public static void register() {
        // The amount and resistance are ignored. Any spiritual hit on a target with the effect is
        // blocked, and later listeners are skipped.
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, amount, resistPercentage, damage, source) -> {
            if (target.hasEffect(NightmareMobEffects.SOUL_PROTECT)) {
                return EventResult.interruptFalse(); // spiritual hit blocked
            }
            return EventResult.pass();
        });
    }
}
