package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.naming.SelfNamingHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Event handlers for Self-Naming milestone progression.
 * Kill tracking and reset on respawn.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SelfNamingEvents {

    private SelfNamingEvents() {}

    /**
     * Credit kills by a player of other living entities to the Self-Naming progression system.
     */
    @SubscribeEvent
    public static void onLivingDeath(final LivingDeathEvent event) {
        // Uses the causing entity, so projectile kills by a player count. Deaths without a player
        // cause are ignored.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getEntity() instanceof LivingEntity killed)) return;
        // Killing yourself earns no credit.
        if (killed == player) return;

        SelfNamingHelper.onPlayerKill(player, killed);
    }

    /**
     * Reset Life Humans kills on respawn.
     */
    @SubscribeEvent
    public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The respawn event also fires when a player leaves the End; that case keeps the count.
        if (event.isEndConquered()) return;
        SelfNamingHelper.resetLifeHumanKills(player);
    }
}
