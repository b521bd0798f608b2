/*
 * Carries paper-magic visual cues from server to clients. Kind picks the effect, and the packet
 * also holds caster and target entity ids, start and end points, a duration, one float value and a
 * random seed. Callers build the record themselves and pass it to send, which broadcasts it to
 * every player within a fixed radius of a chosen point. handle passes the decoded record to
 * PaperMagicClient on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.PaperMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record PaperMagicFxPacket(int kind, int casterId, int targetId,
                                 Vec3 start, Vec3 end, int duration, float value,
                                 long seed) implements CustomPacketPayload {

    /**
     * Effect kinds 0 to 9 travel as VarInts, so these numbers are the wire contract. Renumbering
     * them changes what existing packets mean.
     */
    public static final int BUTTERFLY = 0;
    public static final int BUTTERFLY_STEER = 1;
    public static final int BUTTERFLY_HIT = 2;
    public static final int BUTTERFLY_FADE = 3;
    public static final int SHURIKEN = 4;
    public static final int SHURIKEN_END = 5;
    public static final int SEA = 6;
    public static final int WINGS = 7;
    public static final int WINGS_END = 8;
    public static final int RELEASE = 9;

    /**
     * This broadcast radius in blocks is fixed and does not grow with any field of the packet.
     */
    private static final double RANGE = 192.0D;

    public static final Type<PaperMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "paper_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PaperMagicFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Field order must match the decoder. writeVec3 puts each point on the wire as
                // three doubles.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            },
            buf -> new PaperMagicFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong())
    );

    public static void send(ServerLevel level, Vec3 at, PaperMagicFxPacket packet) {
        // at only decides who receives the packet and need not equal packet.start. Passing null
        // excludes no player.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        // The record is handed over on the client main thread, outside the network thread.
        ctx.enqueueWork(() -> PaperMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
