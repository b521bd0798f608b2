package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonMagic;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side hooks for the Shadow Dragon magic: ticking, dodging incoming damage and
 * cancelling falls. All the state lives in {@link ShadowDragonMagic}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ShadowDragonMagicHandler {
    private ShadowDragonMagicHandler() { }

    /**
     * Runs once after each server tick, covering all levels together.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ShadowDragonMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops all Shadow Dragon state when the server stops, so none of it carries into the next
        // world started in the same process.
        ShadowDragonMagic.clear();
    }

    // High priority so a successful dodge cancels the whole damage event.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Client copies of the event are ignored, so the dodge and no-fall checks happen only on
        // the logical server.
        if (victim.level().isClientSide) return;
        if (ShadowDragonMagic.dodge(victim, event.getSource())) event.setCanceled(true);
    }

    // Cancels the fall when the Shadow Dragon magic grants no-fall.
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity().level().isClientSide) return;
        if (ShadowDragonMagic.noFall(event.getEntity())) event.setCanceled(true);
    }

}
