package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.crystal.CrystalMagic;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Crystal Magic game-bus driver: ticks Crystal Magic every server tick, clears it when
 * the server stops, and lets imprisoned victims' bindings absorb incoming hits.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CrystalMagicHandler {
    private CrystalMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The Post phase runs after every level has ticked for this server tick.
        CrystalMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears all Crystal Magic state so none of it outlives the stopping server.
        CrystalMagic.clear();
    }

    /** Cancels the hit on an imprisoned victim when the binding absorbs it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // HIGH priority runs this before normal listeners, which then do not receive the cancelled
        // hit.
        if (victim.level().isClientSide() || !CrystalMagic.imprisoned(victim)) return;
        // When absorb returns false the hit goes through unchanged.
        if (CrystalMagic.absorb(victim, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }
}
