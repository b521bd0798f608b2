/*
 * Builds and carries three kinds of cue for one entity: a channel progress update, an end marker
 * and a descent at a point. Each factory fills the two int slots and the coordinates for its kind
 * and zeroes the unused ones. The record sends nothing itself, and handle passes it to
 * ArmageddonClient.handle on the game thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ArmageddonClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Armageddon's cues in one packet: {@code a} carries the meaning per kind —
 * held ticks for {@link #CHANNEL} (with required ticks in {@code b}), the
 * completion flag for {@link #END}, descent height ×100 for {@link #DESCEND}.
 */
public record ArmageddonFxPacket(int kind, int entityId, int a, int b,
                                 double x, double y, double z) implements CustomPacketPayload {

    public static final int CHANNEL = 0, END = 1, DESCEND = 2;

    public static final CustomPacketPayload.Type<ArmageddonFxPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "armageddon_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArmageddonFxPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> write(b, p), ArmageddonFxPacket::read);

    /**
     * The coordinates are zero because a channel cue carries only the two tick counts.
     */
    public static ArmageddonFxPacket channel(int casterId, int heldTicks, int requiredTicks) {
        return new ArmageddonFxPacket(CHANNEL, casterId, heldTicks, requiredTicks, 0, 0, 0);
    }

    public static ArmageddonFxPacket end(int casterId, boolean completed) {
        // The boolean travels as 1 or 0 in a, since the record has no boolean field.
        return new ArmageddonFxPacket(END, casterId, completed ? 1 : 0, 0, 0, 0, 0);
    }

    public static ArmageddonFxPacket descend(int angelId, double x, double y, double z, float height) {
        // Height is stored as hundredths in an int: a height of 1.5 becomes a = 150, and anything
        // finer than 0.01 is rounded away.
        return new ArmageddonFxPacket(DESCEND, angelId, Math.round(height * 100), 0, x, y, z);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ArmageddonClient.handle(this));
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static ArmageddonFxPacket read(RegistryFriendlyByteBuf buf) {
        // All four ints are varints and the three doubles take a fixed eight bytes each; the order
        // must match write.
        return new ArmageddonFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void write(RegistryFriendlyByteBuf buf, ArmageddonFxPacket p) {
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.entityId);
        buf.writeVarInt(p.a);
        buf.writeVarInt(p.b);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
    }
}
