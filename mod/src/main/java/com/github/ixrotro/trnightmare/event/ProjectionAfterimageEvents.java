/*
 * Listens for logouts on the game event bus and passes the leaving player's UUID to
 * ProjectionAfterimageTrail.clear.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageTrail;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Clears a player's Projection afterimage trail when they log out.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ProjectionAfterimageEvents {
    private ProjectionAfterimageEvents() {
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only ServerPlayer instances are handled, so the clear runs on the server side only.
        if (event.getEntity() instanceof ServerPlayer sp) {
            ProjectionAfterimageTrail.clear(sp.getUUID());
        }
    }
}
