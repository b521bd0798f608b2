/*
 * Declares the player capability key and binds it to the cached per-player instance, plus a helper
 * that pushes that state to the owning player's client.
 */
package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class NightmareCapabilities {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "player_element");

    public static final EntityCapability<INightmarePlayerCapability, Void> CAPABILITY =
            EntityCapability.createVoid(ID, INightmarePlayerCapability.class);

    private NightmareCapabilities() {}

    /** Registers the player capability. */
    public static void register(RegisterCapabilitiesEvent event) {
        // For a given Player object the provider always hands back the same cached instance, so a
        // value set through one getCapability call is seen by the next; any non-Player entity gets
        // null.
        event.registerEntity(CAPABILITY, EntityType.PLAYER, (entity, ctx) -> {
            if (entity instanceof Player player) {
                return NightmarePlayerCapability.resolve(player);
            }
            return null;
        });
    }

    /** Convenience: push current capability state to the client. */
    public static void sync(ServerPlayer player) {
        INightmarePlayerCapability cap = player.getCapability(CAPABILITY);
        // Nothing is sent when no capability resolves for the player.
        if (cap != null) {
            NightmareNetwork.syncCapability(player, cap);
        }
    }
}
