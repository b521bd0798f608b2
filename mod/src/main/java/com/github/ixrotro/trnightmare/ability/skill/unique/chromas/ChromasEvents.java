/*
 * Forwards NeoForge game-bus events to ChromasCombat so the Chroma Cube's combat logic lives there
 * and not here. Server start registers the radial menu handler, and logout, melee swings, incoming
 * damage, deaths and post-mitigation damage each call one ChromasCombat method. The damage, death
 * and post-damage handlers skip the client side. The incoming-damage step runs before the
 * post-damage step for the same hit, so the tethered handling sees damage already reduced by the
 * shield.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.chromas;

import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Event observers driving the Chroma Cube's systems.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ChromasEvents {
    private ChromasEvents() {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Runs on every server start, so the menu handler is in place before any player can make a
        // selection.
        RadialSelectHandlers.register(ChromasCombat.MENU, ChromasCombat::select);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ChromasCombat.logout(event.getEntity());
    }

    /** Outgoing melee swing: cancelled when a hand strike takes its place. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        // HIGHEST priority lets the cancel happen before normal-priority listeners run. Cancelling
        // stops the vanilla melee hit, so the target is not struck twice. There is no client-side
        // check here: handStrike is called on whichever side fires the event.
        if (ChromasCombat.handStrike(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /** Incoming damage: record the attack and let the shield reduce the amount. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        // Recording comes before shielding, so the record holds the unreduced amount.
        ChromasCombat.recordAttack(victim, event.getSource(), event.getAmount());
        float reduced = ChromasCombat.shieldIncoming(victim, event.getAmount());
        // An exact float comparison means any change, up or down, is written back.
        if (reduced != event.getAmount()) {
            event.setAmount(reduced);
        }
    }

    /** A kill by another living entity is credited to the killer. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The source entity may be null or non-living, which fails the pattern match. A living
        // source that is the victim itself (a self-kill) is also excluded.
        if (!event.getEntity().level().isClientSide()
                && event.getSource().getEntity() instanceof LivingEntity killer
                && killer != event.getEntity()) {
            ChromasCombat.polyKill(killer);
        }
    }

    /** Post-mitigation damage taken is passed on to the tethered handling. */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        if (!event.getEntity().level().isClientSide()) {
            // getNewDamage is the amount after every reduction, including the shield applied in
            // onIncomingDamage.
            ChromasCombat.tetheredDamaged(event.getEntity(), event.getNewDamage());
        }
    }
}
