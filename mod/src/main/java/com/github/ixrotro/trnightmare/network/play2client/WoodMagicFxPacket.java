/*
 * Describes a single wood-element visual effect and ships it to nearby clients. A server caller
 * builds one record and passes it to send with a world position, and every player within RANGE
 * blocks of that point receives it. On arrival, handle defers to WoodMagicClient.handle on the
 * client main thread, which interprets kind and the remaining fields. The codec writes the eight
 * fields in declaration order and reads them back in the same order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.WoodMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Wood-element visual effects, one packet per effect to every player within {@link #RANGE}
 * blocks of {@code at}. {@link #kind} selects the effect.
 */
public record WoodMagicFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end,
                                 int duration, float value, long seed) implements CustomPacketPayload {

    /**
     * These are the values for kind, sent as a VarInt, so each takes one byte on the wire.
     * Decoding passes any int through, so the meaning of each value lives in WoodMagicClient.
     */
    public static final int LANCE = 0;
    public static final int BIND = 1;
    public static final int BIND_END = 2;
    public static final int COLLAPSE = 3;
    public static final int DRAGON = 4;
    public static final int FOREST = 5;
    public static final int LASH = 6;
    public static final int TREE = 7;
    public static final int LATCH = 8;
    public static final int FEED = 9;
    public static final int TREE_BURST = 10;
    public static final int STOMP = 11;
    public static final int PUNCH = 12;
    public static final int TITAN_CRUMBLE = 13;
    public static final int END = 14;

    private static final double RANGE = 160.0;

    public static final Type<WoodMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "wood_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WoodMagicFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.casterId);
                        buf.writeVarInt(p.targetId);
                        // Each Vec3 is written as three doubles, 24 bytes, so start and end
                        // together make up most of the packet.
                        buf.writeVec3(p.start);
                        buf.writeVec3(p.end);
                        buf.writeVarInt(p.duration);
                        buf.writeFloat(p.value);
                        buf.writeLong(p.seed);
                    },
                    buf -> new WoodMagicFxPacket(buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVec3(), buf.readVec3(), buf.readVarInt(),
                            buf.readFloat(), buf.readLong()));

    public static void send(ServerLevel level, Vec3 at, WoodMagicFxPacket packet) {
        // A null excluded player means nobody near the point is skipped, including the caster. The
        // radius is measured from at, not from start or end.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> WoodMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
