/*
 * Keeps a client-side map from a player's UUID to the UUID of a host player, and uses it to build
 * a skin that takes the host's texture. setSkinHost writes or clears an entry, skinHostFor reads
 * it, and hostTexture looks the host up in the current level. withHostSkin falls back to the
 * player's own skin whenever any of those steps yields null.
 */
package com.github.ixrotro.trnightmare.client.event;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side store mapping a player to the host player whose skin texture they are
 * rendered with.
 */
public final class ManasHostSkinClient {
    private ManasHostSkinClient() {
    }

    /**
     * A null host removes the entry instead of being stored, so every stored Optional holds a
     * value.
     */
    private static final Map<UUID, Optional<UUID>> SKIN_HOST_BY_PLAYER = new ConcurrentHashMap<>();

    public static void setSkinHost(UUID playerId, @Nullable UUID hostSkinId) {
        if (hostSkinId == null) {
            SKIN_HOST_BY_PLAYER.remove(playerId);
        } else {
            SKIN_HOST_BY_PLAYER.put(playerId, Optional.of(hostSkinId));
        }
    }

    @Nullable
    public static UUID skinHostFor(AbstractClientPlayer player) {
        Optional<UUID> host = SKIN_HOST_BY_PLAYER.get(player.getUUID());
        // Map.get returns null for a player that has no entry, which counts as having no host.
        return host != null && host.isPresent() ? host.get() : null;
    }

    @Nullable
    public static ResourceLocation hostTexture(AbstractClientPlayer manasPlayer) {
        UUID hostId = skinHostFor(manasPlayer);
        if (hostId == null) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The host must be a player in the current client level; if they are not there, no texture
        // is returned.
        Player host = mc.level.getPlayerByUUID(hostId);
        if (host instanceof AbstractClientPlayer hostPlayer) {
            return hostPlayer.getSkin().texture();
        }
        return null;
    }

    /**
     * Returns {@code original} with the host's texture swapped in, leaving the player's
     * cape, elytra, and skin model untouched.
     */
    public static PlayerSkin withHostSkin(AbstractClientPlayer player, PlayerSkin original) {
        ResourceLocation texture = hostTexture(player);
        if (texture == null) return original;
        return new PlayerSkin(
                texture,
                original.textureUrl(),
                original.capeTexture(),
                original.elytraTexture(),
                original.model(),
                original.secure()
        );
    }
}
