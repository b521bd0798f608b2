/*
 * Tells a client to stop one named animation clip on one entity. The server sends the entity's
 * network id and the clip id, and handle passes both to PlayerClipAnimator on the client main
 * thread.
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
 * Stops the given clip on the given entity via {@link PlayerClipAnimator#stop}.
 */
public record StopClipPacket(int entityId, String clipId) implements CustomPacketPayload {

    /**
     * This id must be the same on server and client for the payload to be routed here.
     */
    public static final Type<StopClipPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "stop_clip"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StopClipPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        // writeUtf writes a length-prefixed UTF-8 string, and readUtf uses the
                        // same default length limit.
                        buf.writeUtf(p.clipId);
                    },
                    buf -> new StopClipPacket(buf.readVarInt(), buf.readUtf()));

    public void handle(IPayloadContext ctx) {
        // Deferring to the main thread keeps the animator call off the network thread.
        ctx.enqueueWork(() -> PlayerClipAnimator.stop(entityId, clipId));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
