/*
 * Moves a batch of map colour tiles and structure markers from server to client in one payload.
 * The writer emits a chunk count, then each chunk's coordinates and raw colour bytes, then a
 * landmark count and each landmark. The reader mirrors that order exactly and hands the rebuilt
 * record to WorldMapClient.receive on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.worldmap.WorldMapClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Colour chunks and structure landmarks for the world map. Each chunk carries a 16×16 block
 * of colour bytes.
 */
public record WorldMapChunksPacket(List<Chunk> chunks, List<Landmark> landmarks)
        implements CustomPacketPayload {

    /** One structure landmark at block coordinates {@code x}, {@code z}. */
    public record Landmark(String structure, int x, int z) {}

    /** One chunk of colour bytes (16×16 columns). */
    public record Chunk(int x, int z, byte[] colours) {}

    public static final Type<WorldMapChunksPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "world_map_chunks"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorldMapChunksPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.chunks.size());
                        for (Chunk chunk : p.chunks) {
                            buf.writeVarInt(chunk.x);
                            buf.writeVarInt(chunk.z);
                            // Raw bytes carry no length prefix, so each colours array must hold
                            // exactly 256 entries. The reader always takes 256, and any other
                            // length would misalign every field after it.
                            buf.writeBytes(chunk.colours);
                        }
                        buf.writeVarInt(p.landmarks.size());
                        for (Landmark landmark : p.landmarks) {
                            // Structure names go through writeUtf with its default length limit,
                            // which readUtf also enforces on the other side.
                            buf.writeUtf(landmark.structure);
                            buf.writeVarInt(landmark.x);
                            buf.writeVarInt(landmark.z);
                        }
                    },
                    buf -> {
                        // A count of zero yields an empty list, and a negative count makes the
                        // ArrayList constructor throw. Sizing example: 100 chunks with small
                        // positive coordinates cost 100 × (1 + 1 + 256) = 25,800 bytes, while
                        // negative coordinates take five VarInt bytes each.
                        int count = buf.readVarInt();
                        List<Chunk> chunks = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            int cx = buf.readVarInt();
                            int cz = buf.readVarInt();
                            byte[] indices = new byte[256]; // 16×16
                            buf.readBytes(indices);
                            chunks.add(new Chunk(cx, cz, indices));
                        }
                        int landmarkCount = buf.readVarInt();
                        List<Landmark> landmarks = new ArrayList<>(landmarkCount);
                        for (int i = 0; i < landmarkCount; i++) {
                            landmarks.add(new Landmark(buf.readUtf(), buf.readVarInt(),
                                    buf.readVarInt()));
                        }
                        return new WorldMapChunksPacket(chunks, landmarks);
                    });

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> WorldMapClient.receive(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
