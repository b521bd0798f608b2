package com.github.ixrotro.trnightmare.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Client view of Petal Form: the vanilla body (world model and first-person
 * hand) of a hidden entity is not rendered.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class PetalFormClient {

    /** Every set refreshes the deadline, so a lost stop packet can never strand
     *  the body hidden — the state expires once it is no longer re-asserted. */
    private static final long SAFETY_TICKS = 100;

    /**
     * Maps an entity id to the game-time deadline after which it shows again.
     */
    private static final Map<Integer, Long> HIDDEN = new HashMap<>();

    private PetalFormClient() {}

    public static void set(int entityId, boolean active) {
        if (active) {
            // With no level, now() is 0, so the deadline becomes 100.
            HIDDEN.put(entityId, now() + SAFETY_TICKS);
        } else {
            HIDDEN.remove(entityId);
        }
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    /** Whether {@code entityId}'s body hides. Expires lazily (see {@link #set}). */
    public static boolean hidden(int entityId) {
        Long until = HIDDEN.get(entityId);
        if (until == null) {
            return false;
        }
        // Expired entries are removed only when queried. Entries that are never queried stay until
        // logout.
        if (now() > until) {
            HIDDEN.remove(entityId);
            return false;
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Skipping the map lookup while nothing is hidden keeps the common case cheap. The event
        // is cancelled at HIGH priority.
        if (!HIDDEN.isEmpty() && hidden(event.getEntity().getId())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // This hides the local player's first-person hand using the same deadline as the world
        // model.
        if (!HIDDEN.isEmpty() && mc.player != null && hidden(mc.player.getId())) {
            event.setCanceled(true);
        }
    }

    /** Fresh session: nothing stays hidden. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        HIDDEN.clear();
    }
}
