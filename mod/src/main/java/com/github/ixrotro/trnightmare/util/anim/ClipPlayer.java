package com.github.ixrotro.trnightmare.util.anim;

import com.github.ixrotro.trnightmare.network.play2client.PlayClipPacket;
import com.github.ixrotro.trnightmare.network.play2client.StopClipPacket;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side broadcasters for {@link PlayClipPacket}/{@link StopClipPacket}.
 * Both target players tracking the entity (and self for players).
 *
 * <p>No-op on the client side.
 */
public final class ClipPlayer {

    private ClipPlayer() {}

    public static void play(LivingEntity entity, String clipId) {
        // Passes 0 as the duration override.
        play(entity, clipId, 0);
    }

    /**
     * Broadcast a clip with an explicit duration override.
     */
    public static void play(LivingEntity entity, String clipId, int durationOverride) {
        // A null entity or a client-side call returns silently, so callers need no side check.
        if (entity == null || entity.level().isClientSide()) return;
        // Sent to every player tracking the entity, plus the entity itself when it is a player.
        // The packet carries the current game time.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new PlayClipPacket(entity.getId(), clipId, entity.level().getGameTime(), durationOverride),
                new CustomPacketPayload[0]);
    }

    public static void stop(LivingEntity entity, String clipId) {
        if (entity == null || entity.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new StopClipPacket(entity.getId(), clipId),
                new CustomPacketPayload[0]);
    }

    public static void stopAll(LivingEntity entity) {
        stop(entity, "");
    }
}
