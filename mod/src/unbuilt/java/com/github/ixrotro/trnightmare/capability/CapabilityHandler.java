/*
 * Forge event handlers that register INightmarePlayerCapability and keep each player's copy of it
 * in step with clients. Login and respawn run checkForFirstLogin and then sync. Tracking and
 * dimension changes push the state again through NightmarePlayerCapability.sync, which sends only
 * from the server side. Cloning copies the old player's data into the new one through a serialize
 * and deserialize round trip. Joining a level binds the player as owner of its Tensura capability,
 * and getCapability is a shortcut that returns null when a capability is absent.
 */
package com.github.ixrotro.trnightmare.capability;

import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;

import io.github.Memoires.trmysticism.api.ICapabilityHasOwner;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CapabilityHandler {

    // ── Capability Registration ───────────────────────────────────────────

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent e) {
        // Registering the interface type here is what lets the CapabilityManager.get tokens in
        // NightmareCapabilities and NightmarePlayerCapability resolve to a usable capability.
        e.register(INightmarePlayerCapability.class);
    }

    // ── Sync on login ─────────────────────────────────────────────────────

    @SubscribeEvent
    static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent e) {
        Player player = e.getEntity();
        NightmarePlayerCapability.checkForFirstLogin(player);
        NightmarePlayerCapability.sync(player);
    }

    // ── Sync when a player starts tracking another player ────────────────

    @SubscribeEvent
    static void onPlayerTrack(PlayerEvent.StartTracking e) {
        Entity entity = e.getTarget();
        if (entity instanceof Player player) {
            // The target is synced so that the new tracker, now one of its trackers, receives the
            // target's state; the tracking player is synced as well.
            NightmarePlayerCapability.sync(player);
            NightmarePlayerCapability.sync(e.getEntity());
        }
    }

    // ── Copy data to the cloned player ────────────────────────────────────

    @SubscribeEvent
    static void onPlayerClone(PlayerEvent.Clone e) {
        // The original player's capabilities are revived before they are read so that getFrom can
        // return its data, and they are invalidated again at the end once copying is done; without
        // reviveCaps the outer ifPresent would find nothing after a death.
        e.getOriginal().reviveCaps();
        Player newPlayer = e.getEntity();

        NightmarePlayerCapability.getFrom(e.getOriginal()).ifPresent(oldCap -> {
            NightmarePlayerCapability.getFrom(newPlayer).ifPresent(newCap -> {
                // Data is copied through serializeNBT and deserializeNBT, so only fields written
                // to the tag survive; the owner field, for one, is not carried over.
                newCap.deserializeNBT(oldCap.serializeNBT());
            });
        });

        if (!e.isWasDeath()) {
            newPlayer.m_6210_();
        }
        e.getOriginal().invalidateCaps();
    }

    @SubscribeEvent
    static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent e) {
        Player player = e.getEntity();
        NightmarePlayerCapability.checkForFirstLogin(player);
        NightmarePlayerCapability.sync(player);
    }

    @SubscribeEvent
    static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        NightmarePlayerCapability.sync(e.getEntity());
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent e) {
        Entity entity = e.getEntity();
        // Each time a player enters a level, the Tensura capability is given that player as its
        // owner through the ICapabilityHasOwner cast.
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                ((ICapabilityHasOwner) cap).setOwner(player);
            });
        }
    }

    // ── Convenience ──────────────────────────────────────────────────────

    @Nullable
    public static <T> T getCapability(Entity entity, Capability<T> capability) {
        // Returns the capability instance when it is present and null otherwise; the isPresent
        // check before it is what keeps orElseThrow from firing.
        return entity.getCapability(capability).isPresent()
                ? entity.getCapability(capability).orElseThrow(() -> new IllegalArgumentException("Lazy optional must not be empty"))
                : null;
    }
}
