/*
 * Sends the server's rival list and a teleport flag to the client, which opens the rivals screen
 * with them on the main thread. write and read must stay in step: a count comes first, then each
 * entry's UUID, name, two counters and online flag, and the teleport flag comes last.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.VidarRivalsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** ライバル一覧画面を開くためのサーバー側ライバル一覧。 */
public record VidarRivalsOpenPacket(List<Entry> entries, boolean teleport) implements CustomPacketPayload {
    public static final Type<VidarRivalsOpenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "vidar_rivals_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VidarRivalsOpenPacket> STREAM_CODEC = StreamCodec.of(
            VidarRivalsOpenPacket::write,
            VidarRivalsOpenPacket::read
    );

    public record Entry(UUID id, String name, int marks, int losses, boolean online) {}

    private static void write(RegistryFriendlyByteBuf buf, VidarRivalsOpenPacket packet) {
        buf.writeVarInt(packet.entries.size());
        for (Entry entry : packet.entries) {
            buf.writeUUID(entry.id());
            // writeUtf with a limit rejects names longer than 64 characters, and read applies the
            // same limit.
            buf.writeUtf(entry.name(), 64);
            buf.writeVarInt(entry.marks());
            buf.writeVarInt(entry.losses());
            buf.writeBoolean(entry.online());
        }
        buf.writeBoolean(packet.teleport);
    }

    private static VidarRivalsOpenPacket read(RegistryFriendlyByteBuf buf) {
        // The announced count is clamped to 0..256, so a count of 1000 reads 256 entries and a
        // negative count reads none.
        int count = Math.min(256, Math.max(0, buf.readVarInt()));
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.readUUID(), buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
        }
        // teleport is read only after all entries, because the writer places it last.
        return new VidarRivalsOpenPacket(entries, buf.readBoolean());
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> VidarRivalsScreen.open(entries, teleport));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
