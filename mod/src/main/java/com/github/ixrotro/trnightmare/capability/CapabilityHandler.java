/*
 * Keeps each player's nightmare capability data carried over and mirrored to clients as NeoForge
 * player lifecycle events arrive. Login and respawn run the first-login check and then broadcast
 * the player's data, and a dimension change rebroadcasts it. Tracking sends data in both
 * directions between the two players. Cloning copies the old player's data into the new instance.
 */
package com.github.ixrotro.trnightmare.capability;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Player-capability sync events. */
@EventBusSubscriber(modid = "trnightmare")
public final class CapabilityHandler {

    private CapabilityHandler() {}

    @SubscribeEvent
    static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent e) {
        Player player = e.getEntity();
        NightmarePlayerCapability.checkForFirstLogin(player);
        NightmarePlayerCapability.sync(player);
    }

    @SubscribeEvent
    static void onPlayerTrack(PlayerEvent.StartTracking e) {
        Entity entity = e.getTarget();
        // Capability data is only exchanged when the tracked entity is a Player; tracking any
        // other entity sends nothing.
        if (entity instanceof Player player) {
            NightmarePlayerCapability.sync(player);      // newly-visible player → us
            NightmarePlayerCapability.sync(e.getEntity()); // ourselves → them
        }
    }

    @SubscribeEvent
    static void onPlayerClone(PlayerEvent.Clone e) {
        Player newPlayer = e.getEntity();
        HolderLookup.Provider lookup = newPlayer.registryAccess();
        // The copy is a serialize/deserialize round trip, so the new instance's deserializeNBT
        // also rewrites its persistent NBT entry; if either player yields no capability, nothing
        // is copied and the new player keeps whatever it loaded itself.
        NightmarePlayerCapability.getFrom(e.getOriginal()).ifPresent(oldData ->
                NightmarePlayerCapability.getFrom(newPlayer).ifPresent(newData ->
                        newData.deserializeNBT(lookup,
                                oldData.serializeNBT(lookup))));
        // Clone without death (e.g. leaving the End): refresh the player's dimensions.
        if (!e.isWasDeath()) {
            newPlayer.refreshDimensions();
        }
    }

    @SubscribeEvent
    static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent e) {
        Player player = e.getEntity();
        // Uses the same check-then-sync order as login, so the respawned player and those tracking
        // it receive its current state.
        NightmarePlayerCapability.checkForFirstLogin(player);
        NightmarePlayerCapability.sync(player);
    }

    @SubscribeEvent
    static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        NightmarePlayerCapability.sync(e.getEntity());
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent e) {
    }
}
