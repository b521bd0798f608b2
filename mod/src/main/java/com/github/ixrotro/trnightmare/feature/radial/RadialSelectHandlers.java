package com.github.ixrotro.trnightmare.feature.radial;

import com.github.ixrotro.trnightmare.network.play2server.RadialSelectPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Server-side handlers for radial menu selections, keyed by menu id. */
public final class RadialSelectHandlers {

    /** Applies a player's inner/outer pick from a radial menu. */
    @FunctionalInterface
    public interface Handler {
        void select(ServerPlayer player, String inner, String outer, boolean commit);
    }

    /**
     * A concurrent map, so registering and looking up handlers need no extra locking across
     * threads.
     */
    private static final Map<ResourceLocation, Handler> HANDLERS = new ConcurrentHashMap<>();

    private RadialSelectHandlers() {}

    /** Register a handler for a menu; re-registration overwrites. */
    public static void register(ResourceLocation menu, Handler handler) {
        HANDLERS.put(menu, handler);
    }

    /** No-op for an unknown menu. */
    public static void handle(ServerPlayer player, RadialSelectPacket packet) {
        Handler handler = HANDLERS.get(packet.menu());
        if (handler != null) {
            // The packet's strings and commit flag are passed through unchecked. Each handler must
            // validate its own inner and outer values.
            handler.select(player, packet.inner(), packet.outer(), packet.commit());
        }
    }
}
