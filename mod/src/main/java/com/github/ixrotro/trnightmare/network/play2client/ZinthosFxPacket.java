/*
 * Syncs a Zinthos effect between a start point a and an end point b, together with kind, size,
 * life, colour, an extra value and a seed. send broadcasts the packet around a, and handle passes
 * it to the client renderer on the main thread. send normalises several inputs before they reach
 * the codec. a() and b() rebuild the two points as vectors.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ZinthosClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * ジントスの演出同期。始点aと終点bを持ち、クライアント側({@code ZinthosClient})が演出を描く。
 */
public record ZinthosFxPacket(int entityId, int targetId,
                              int kind, double ax, double ay, double az, double bx, double by, double bz,
                              float size, int life, int color, int extra, long seed) implements CustomPacketPayload {

    public static final int GRASP = 0;
    public static final int GRASP_BLOCK = 1;
    public static final int THROWN = 2;
    public static final int RAVEN = 3;
    public static final int WALL = 4;
    public static final int WALL_END = 5;
    public static final int RETURN = 6;
    public static final int BURST = 7;
    public static final int POOL = 8;
    public static final int TENDRILS = 9;
    public static final int TENDRILS_END = 10;
    public static final int MEDITATE = 11;

    /**
     * Fixed broadcast radius in blocks; it does not grow with size.
     */
    private static final double RANGE = 128.0;

    public static final Type<ZinthosFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "zinthos_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ZinthosFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId);
                // A VarInt encodes any negative value in five bytes, so shifting -1 to 0 keeps the
                // no-target case to one byte; the reader subtracts 1 again.
                buf.writeVarInt(p.targetId + 1);     // 対象なし(-1)を0として送る
                buf.writeVarInt(p.kind);
                buf.writeDouble(p.ax);
                buf.writeDouble(p.ay);
                buf.writeDouble(p.az);
                buf.writeDouble(p.bx);
                buf.writeDouble(p.by);
                buf.writeDouble(p.bz);
                buf.writeFloat(p.size);
                buf.writeVarInt(p.life);
                // Written as a fixed 4-byte int; send has already masked the value to 24 bits.
                buf.writeInt(p.color);
                buf.writeVarInt(p.extra);
                buf.writeLong(p.seed);
            },
            buf -> new ZinthosFxPacket(buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readInt(), buf.readVarInt(), buf.readLong())
    );

    public static void send(Entity owner, int targetId, int kind, Vec3 a, Vec3 b, float size, int life,
                            int color, int extra, long seed) {
        // Only server levels broadcast; on a client level send returns without doing anything.
        if (!(owner.level() instanceof ServerLevel level)) return;
        // Before encoding, the top byte of color is dropped, e.g. 0xFF112233 becomes 0x112233, and
        // a negative life or extra becomes 0 so their VarInts stay short.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                new ZinthosFxPacket(owner.getId(), targetId, kind, a.x, a.y, a.z, b.x, b.y, b.z,
                        size, Math.max(0, life), color & 0xFFFFFF, Math.max(0, extra), seed));
    }

    public Vec3 a() {
        // Each call allocates a new Vec3 from the stored coordinates.
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ZinthosClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
