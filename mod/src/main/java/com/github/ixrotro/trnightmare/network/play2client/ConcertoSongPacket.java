/*
 * Carries Concerto's music instruction for one entity to the client. The codec sends the id, the
 * sound as a resource location, the volume, the session and the active flag in a fixed order.
 * `handle` then queues `ConcertoMusicClient.handle` on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ConcertoMusicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Concerto's music: the {@code sound} to play for the entity at {@code volume}, tagged with a
 *  {@code session} id; {@code active} tells the client whether it should be playing. */
public record ConcertoSongPacket(int entityId, ResourceLocation sound, float volume, long session, boolean active)
        implements CustomPacketPayload {

    public static final Type<ConcertoSongPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "concerto_song"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConcertoSongPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The read order below mirrors this write order. The sound is written as its
                // namespaced resource location text, so it round-trips without a registry lookup.
                buf.writeVarInt(p.entityId); buf.writeResourceLocation(p.sound);
                buf.writeFloat(p.volume); buf.writeLong(p.session); buf.writeBoolean(p.active);
            },
            buf -> new ConcertoSongPacket(buf.readVarInt(), buf.readResourceLocation(),
                    buf.readFloat(), buf.readLong(), buf.readBoolean()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ConcertoMusicClient.handle(this));
    }
}
