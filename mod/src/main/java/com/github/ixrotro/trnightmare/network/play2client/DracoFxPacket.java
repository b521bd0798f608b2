/*
 * Broadcasts one Draco effect from the server to clients within 160 blocks of point a. The send
 * method builds the record with a seed taken from the server level's random source. STREAM_CODEC
 * writes and reads the thirteen components in declaration order. The handle method queues
 * DracoClient.handle on the client's main thread, where kind selects the effect and the ids,
 * points, size, count and life feed it.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DracoClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 드라코 고유 FX를 클라이언트에서 그리라고 내려 보내는 패킷 — 수신은 {@link DracoClient#handle}.
 */
public record DracoFxPacket(
        int kind, int entityId, int targetId,
        double ax, double ay, double az,
        double bx, double by, double bz,
        float size, int count, int life, long seed) implements CustomPacketPayload {

    /**
     * Kind codes 0 to 7 travel as a VarInt, so renumbering one breaks agreement with the client
     * handler.
     */
    public static final int HEADS = 0;

    public static final int CHARGE = 1;

    public static final int END = 2;

    public static final int STAGE = 3;

    public static final int STAGE_END = 4;

    public static final int APPLAUSE = 5;

    public static final int FINALE = 6;

    public static final int CROWN = 7;

    private static final double RANGE = 160;

    public static final CustomPacketPayload.Type<DracoFxPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "draco_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DracoFxPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        // Fields go out in record order so the reader below can pass them straight to the
        // canonical constructor. Changing either side alone corrupts every field that follows.
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.entityId);
        buf.writeVarInt(p.targetId);
        buf.writeDouble(p.ax);
        buf.writeDouble(p.ay);
        buf.writeDouble(p.az);
        buf.writeDouble(p.bx);
        buf.writeDouble(p.by);
        buf.writeDouble(p.bz);
        buf.writeFloat(p.size);
        buf.writeVarInt(p.count);
        buf.writeVarInt(p.life);
        buf.writeLong(p.seed);
    }, buf -> new DracoFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readLong()));

    /** 서버에서 a 지점 160블록 이내 플레이어에게 전송한다. 시드는 레벨 난수로 채운다. */
    public static void send(Level level, int kind, int entityId, int targetId, Vec3 a, Vec3 b, float size, int count, int life) {
        // Only a server level sends; on a client this call does nothing.
        if (level instanceof ServerLevel server) {
            // There is no seed parameter here. Each call draws a new seed from the level's random
            // source rather than from an entity's.
            PacketDistributor.sendToPlayersNear(server, null, a.x, a.y, a.z, RANGE, new DracoFxPacket(kind, entityId, targetId, a.x, a.y, a.z, b.x, b.y, b.z, size, count, life, server.getRandom().nextLong()));
        }
    }

    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> DracoClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
