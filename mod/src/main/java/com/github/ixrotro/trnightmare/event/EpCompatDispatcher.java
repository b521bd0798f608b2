package com.github.ixrotro.trnightmare.event;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.ixrotro.legacytensura.event.UpdateEPEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Detects EP changes by comparing the player's EP each server tick against a
 * per-UUID cache and posts an {@code UpdateEPEvent} to {@link NeoForge#EVENT_BUS}
 * whenever the value changed.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class EpCompatDispatcher {

    /** Per-UUID last-seen EP. Drained on {@link PlayerEvent.PlayerLoggedOutEvent}. */
    private static final Map<UUID, Double> LAST_EP = new ConcurrentHashMap<>();

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private EpCompatDispatcher() {}

    /**
     * Rebuild {@code UpdateEPEvent(player, lastEP, currentEP)} whenever the
     * player's EP changed since last observed.
     *
     * <p>First-seen priming on the first tick we observe a player,
     * compare-and-fire on every subsequent tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // The map is static and shared by everything in the JVM, so only the server side may write
        // to it. Otherwise client ticks would overwrite the server's cached values.
        if (player.level().isClientSide()) return;

        UUID id = player.getUUID();
        double ep = TensuraPlayerCapability.getCurrentEP(player);
        // The first observation only records a baseline. Joining therefore posts no change from an
        // implied zero.
        if (!LAST_EP.containsKey(id)) {
            LAST_EP.put(id, ep);
            return;
        }
        double prev = LAST_EP.get(id);
        // Double.compare treats NaN as equal to NaN, so a NaN EP does not fire every tick. It also
        // treats 0.0 and -0.0 as different.
        if (Double.compare(prev, ep) != 0) {
            // The cache is updated before posting. A listener that changes EP is then seen as a
            // new change on the next tick, measured from this value.
            LAST_EP.put(id, ep);
            NeoForge.EVENT_BUS.post(new UpdateEPEvent(player, prev, ep));
        }
    }

    /** Drop cache entry so reconnects start from a fresh snapshot. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this removal, a returning player's first tick would compare against the stale
        // pre-logout value and post a change that happened while offline.
        LAST_EP.remove(event.getEntity().getUUID());
    }

}
