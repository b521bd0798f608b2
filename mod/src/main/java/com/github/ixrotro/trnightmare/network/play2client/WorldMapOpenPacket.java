/*
 * Tells the client to open the world map for a named dimension. The dimension string and the
 * expected chunk count are written and read in that order, then WorldMapClient.open runs on the
 * client main thread with the decoded record.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.worldmap.WorldMapClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the world map viewer for {@link #dimension}; {@link #expectedChunks} is the number of
 * chunks the client should expect to receive.
 */
public record WorldMapOpenPacket(String dimension, int expectedChunks) implements CustomPacketPayload {

    public static final Type<WorldMapOpenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "world_map_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorldMapOpenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUtf(p.dimension);
                        // This is sent as a VarInt: a count up to 127 takes one byte, 300 takes
                        // two, and a negative value would take five.
                        buf.writeVarInt(p.expectedChunks);
                    },
                    buf -> new WorldMapOpenPacket(buf.readUtf(), buf.readVarInt()));

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> WorldMapClient.open(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
