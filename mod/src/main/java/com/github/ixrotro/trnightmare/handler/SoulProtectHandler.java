package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.event.TensuraEntityEvents;

/**
 * Cancels any spiritual damage dealt to an entity while it has
 * {@link NightmareMobEffects#SOUL_PROTECT}, via Tensura's
 * {@link TensuraEntityEvents#SPIRITUAL_HURT_EVENT}.
 */
public final class SoulProtectHandler {

    private SoulProtectHandler() {}

    public static void register() {
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, amount, resistPercentage, damage, source) -> {
            // Every spiritual hit is blocked whatever its amount, attacker or source; without the
            // effect the event passes on unchanged.
            if (target.hasEffect(NightmareMobEffects.SOUL_PROTECT)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }
}
