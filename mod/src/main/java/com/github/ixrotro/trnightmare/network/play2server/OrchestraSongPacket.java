/*
 * Transfers an Orpheus song from client to server in pieces, each with a name, first/last markers
 * and a list of notes, and hands each decoded piece to OrpheusOrchestra.receive. Note ticks are
 * encoded as non-negative differences from the largest tick seen so far in the piece, so ascending
 * ticks stay small as VarInts, and decoding sums the differences back up from zero. Each note's
 * pitch, program and velocity take one byte each.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus.OrpheusOrchestra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Chunked Orpheus song notes; note ticks are sent as deltas. */
public record OrchestraSongPacket(String name, boolean first, boolean last,
                                  List<OrpheusOrchestra.Note> notes)
        implements CustomPacketPayload {
    /**
     * Upper bound on the notes the decoder reads from one packet; a larger sent count is reduced
     * to this.
     */
    public static final int CHUNK = 4_000;
    /**
     * Longest name accepted by writeUtf and readUtf; a longer string makes them throw.
     */
    private static final int NAME_LIMIT = 128;

    public static final Type<OrchestraSongPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "orchestra_song"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OrchestraSongPacket>
            STREAM_CODEC = StreamCodec.of((b, p) -> {
                b.writeUtf(p.name, NAME_LIMIT);
                b.writeBoolean(p.first);
                b.writeBoolean(p.last);
                b.writeVarInt(p.notes.size());
                int previous = 0;
                for (OrpheusOrchestra.Note note : p.notes) {
                    // Delta against the running maximum, floored at zero: ticks 10, 25, 20 write
                    // 10, 15, 0 and decode as 10, 25, 25, so an out-of-order tick comes back
                    // raised to the latest earlier tick.
                    b.writeVarInt(Math.max(0, note.tick() - previous));
                    previous = Math.max(previous, note.tick());
                    b.writeByte(note.pitch());
                    b.writeByte(note.program());
                    b.writeByte(note.velocity());
                }
            }, b -> {
                String name = b.readUtf(NAME_LIMIT);
                boolean first = b.readBoolean();
                boolean last = b.readBoolean();
                int count = Math.max(0, Math.min(CHUNK, b.readVarInt()));
                List<OrpheusOrchestra.Note> notes = new ArrayList<>(count);
                int tick = 0;
                for (int i = 0; i < count; i++) {
                    int delta = b.readVarInt();
                    tick = i == 0 ? delta : tick + delta;
                    // Pitch and velocity are masked to 0–127, while program keeps the full 0–255
                    // unsigned byte range.
                    notes.add(new OrpheusOrchestra.Note(tick, b.readUnsignedByte() & 127,
                        b.readUnsignedByte(), b.readUnsignedByte() & 127));
                }
                return new OrchestraSongPacket(name, first, last, notes);
            });

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player)
                OrpheusOrchestra.receive(player, this);
        });
    }
}
