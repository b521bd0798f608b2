/*
 * Each server start binds the volley and diffusion radial menus to Meltdowner.select, and each
 * player logout hands the leaving player to Meltdowner.clearSkip and MeltdownerCards.clear.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.meltdowner;

import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Shared Meltdowner registration: radial select handlers on server start and
 * per-player cleanup on logout.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class MeltdownerEvents {

    private MeltdownerEvents() {}

    /**
     * ServerStartingEvent fires before players can connect, so both menu handlers are bound by the
     * time a player can select from them.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Both handlers pass their arguments through unchanged; the final flag given to select is
        // true for volley and false for diffusion.
        RadialSelectHandlers.register(Meltdowner.MENU_VOLLEY,
                (player, instance, index, live) -> Meltdowner.select(player, instance, index, live, true));
        RadialSelectHandlers.register(Meltdowner.MENU_DIFFUSION,
                (player, instance, index, live) -> Meltdowner.select(player, instance, index, live, false));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Meltdowner.clearSkip(event.getEntity());
        MeltdownerCards.clear(event.getEntity());
    }
}
