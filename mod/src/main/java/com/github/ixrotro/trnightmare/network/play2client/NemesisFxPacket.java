/*
 * Builds and broadcasts Nemesis visual events. Server code calls channel, end or burst with an
 * entity, and each of them goes through send. send does nothing unless the entity is in a
 * ServerLevel. Otherwise it records the entity id, the position, the radius, the life and a fresh
 * random seed, and sends the packet to players within RANGE blocks of that position. On the
 * client, handle queues the packet to NemesisClient, and pos() rebuilds the point from x, y and z.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.NemesisClient;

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
 * Сервер→клиент: событие визуализации Немезиса, рассылается игрокам рядом с точкой события.
 */
public record NemesisFxPacket(int entityId, int kind, double x, double y, double z, float radius, int life, long seed)
        implements CustomPacketPayload {

    /**
     * These are the kind values. CHANNEL carries a life, END sends radius 0 and life 0, and BURST
     * sends a radius with life 0.
     */
    public static final int CHANNEL = 0;
    public static final int END = 1;
    public static final int BURST = 2;

    /** Радиус рассылки. */
    private static final double RANGE = 96.0;

    public static final Type<NemesisFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nemesis_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NemesisFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.kind);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.radius);
                buf.writeVarInt(p.life);
                buf.writeLong(p.seed);
            },
            buf -> new NemesisFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat(), buf.readVarInt(), buf.readLong()));

    /** Канал вокруг существа с заданной длительностью. */
    public static void channel(Entity target, int life) {
        // The position is sampled once, at the time of the call, so the client gets a fixed point
        // rather than a moving one.
        send(target, CHANNEL, target.position(), radius(target), life);
    }

    /** Завершение эффекта в позиции существа. */
    public static void end(Entity target) {
        send(target, END, target.position(), 0f, 0);
    }

    /** Вспышка в позиции существа. */
    public static void burst(Entity target) {
        send(target, BURST, target.position(), radius(target), 0);
    }

    private static float radius(Entity target) {
        // The radius scales with hitbox width and never goes below 1.4. For example, width 0.6
        // gives 0.6 × 1.4 + 0.6 = 1.44, while width 0.5 gives 1.3, which is raised to 1.4.
        return (float) Math.max(1.4D, target.getBbWidth() * 1.4D + 0.6D);
    }

    private static void send(Entity target, int kind, Vec3 at, float radius, int life) {
        // When called on a client level, this returns without sending anything.
        if (!(target.level() instanceof ServerLevel level)) {
            return;
        }
        NemesisFxPacket packet = new NemesisFxPacket(target.getId(), kind, at.x, at.y, at.z, radius, life,
                level.getRandom().nextLong());
        // Passing null as the excluded player means no player within RANGE is skipped.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public Vec3 pos() {
        // The record stores the coordinates as separate doubles, so this builds a new Vec3 from
        // them on each call.
        return new Vec3(x, y, z);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> NemesisClient.handle(this));
    }
}
