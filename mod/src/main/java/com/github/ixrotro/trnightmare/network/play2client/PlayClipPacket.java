/*
 * Tells a client to play a named animation clip on an entity through PlayerClipAnimator. The
 * record carries the entity id, the clip id, the game time the clip starts at and a duration
 * override. STREAM_CODEC writes these as a VarInt, a length-prefixed UTF-8 string, a long and a
 * VarInt, in that order. handle forwards all four values on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.anim.PlayerClipAnimator;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server→client: play a clip on an entity through {@link PlayerClipAnimator}.
 */
public record PlayClipPacket(
        int entityId,
        String clipId,
        long startGameTime,
        int durationOverride
) implements CustomPacketPayload {

    public static final Type<PlayClipPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "play_clip"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayClipPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.entityId);
                        // The string carries its own length prefix, so the long after it is read
                        // from the right place whatever the clip id's length.
                        buf.writeUtf(pkt.clipId);
                        buf.writeLong(pkt.startGameTime);
                        buf.writeVarInt(pkt.durationOverride);
                    },
                    buf -> new PlayClipPacket(buf.readVarInt(), buf.readUtf(), buf.readLong(), buf.readVarInt())
            );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> PlayerClipAnimator.play(entityId, clipId, startGameTime, durationOverride));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
