package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipArmory;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipArts;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipForms;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drives the Requip magic lifecycle: ticks the armory and the arts' delayed strikes each server
 * tick, runs The Knight's forms on each player tick, hit and death, and clears it on server stop.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class RequipMagicHandler {

    private RequipMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Runs after every server tick, 20 times a second, for the whole armory in one call.
        RequipArmory.tickAll(event.getServer());
        RequipArts.tick(event.getServer());
    }

    /** The worn form's upkeep and the worn-out forms' recovery (the form's own tick runs once a second). */
    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) RequipForms.tick(player);
    }

    /** Reflex, Flash Change, Clear Heart, Adamantine, the empress immunities and the forms' damage factors. */
    @SubscribeEvent
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        RequipForms.onIncoming(event);
    }

    /** Damage that landed wears the worn form. */
    @SubscribeEvent
    public static void onDamaged(final LivingDamageEvent.Post event) {
        RequipForms.onDamaged(event);
    }

    @SubscribeEvent
    public static void onDeath(final LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) RequipForms.onDeath(player);
    }

    /** Clear the armory when the server shuts down. */
    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        // Armory state is static, so without this it would carry over into the next server started
        // in the same process.
        RequipArmory.clear();
        RequipArts.clear();
    }
}
