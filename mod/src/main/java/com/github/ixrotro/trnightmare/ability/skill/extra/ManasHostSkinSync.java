package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.network.play2client.SyncManasHostSkinPacket;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Broadcast "manas skin host" changes to clients so the awakened manas renders
 * with the host player's skin instead of their own.
 *
 * <p>Call {@link #broadcast(ServerPlayer, UUID)} when a swap-in happens (pass the
 * host UUID) and {@link #clear(ServerPlayer)} when it swaps out (null host UUID).</p>
 *
 * <p>Uses {@link PacketDistributor#sendToPlayersTrackingEntityAndSelf} so all
 * nearby clients update the skin in real time.</p>
 */
public final class ManasHostSkinSync {

    private ManasHostSkinSync() {}

    /**
     * Notify tracking clients that {@code manas} should now render with
     * {@code skinHostId}'s skin. Passing {@code null} reverts to the manas's own skin.
     */
    public static void broadcast(ServerPlayer manas, @Nullable UUID skinHostId) {
        // Without a server, nothing is sent.
        if (manas.getServer() == null) return;
        // A null host is sent as an empty Optional, which tells clients to revert to the manas's
        // own skin.
        SyncManasHostSkinPacket packet = new SyncManasHostSkinPacket(
                manas.getUUID(),
                Optional.ofNullable(skinHostId)
        );
        // Tracking players and the manas itself both receive the packet, so the manas's own client
        // updates too.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(manas, packet);
    }

    /** Revert broadcast (swap-back): clear the skin override. */
    public static void clear(ServerPlayer manas) {
        broadcast(manas, null);
    }
}
