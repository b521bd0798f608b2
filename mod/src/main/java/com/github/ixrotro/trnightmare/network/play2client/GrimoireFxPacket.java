/*
 * Carries a Grimoire spell visual cue, picked by kind, with caster and target ids, start and end
 * points, a duration, a value and a seed. A caller builds the record and calls send with a point,
 * and every player within RANGE of that point receives it. The decoder reads the fields in the
 * order they were written, and handle queues GrimoireClient.handle on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.GrimoireClient;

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
 * Server → client cue for the Grimoire spells' visuals, switched on {@link #kind}, sent to players near a point
 * and painted by {@link GrimoireClient}. {@code duration} is a lifetime in ticks, {@code value} a magnitude.
 */
public record GrimoireFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end, int duration, float value, long seed) implements CustomPacketPayload {

    /**
     * The kinds run without gaps from 0 to 34. Every code is below 128, so each kind takes a
     * single byte as a VarInt.
     */
    public static final int ANCHOR = 0, RAISE = 1, DANSE = 2, BLOOM = 3, TOLL = 4, SOUL = 5,
            CRUMBLE = 6, SILENCE = 7, NOTE = 8, RESONANCE = 9, RESONANCE_END = 10, RESONANCE_BURST = 11,
            COFFIN = 12, COFFIN_END = 13, ZERO = 14, ZOLTRAAK = 15, FLOWERS = 16, HELLFIRE = 17, BOLT = 18,
            NOVA = 19, COMET = 20, MOON = 21, SEEKER = 22, SEEKER_HIT = 23, SOULMASS = 24, FLIES = 25,
            BLEED = 26, PILLAR = 27, WRATH = 28, FAIRY_LAW = 29, FAIRY_GLITTER = 30, FAIRY_SPHERE = 31,
            FAIRY_SPHERE_END = 32, RAIN = 33, RAIN_END = 34;

    /**
     * Radius in blocks from the point passed to send. It is smaller than the Great Tomb packet's
     * 192, so Grimoire cues reach fewer distant players.
     */
    private static final double RANGE = 128;

    public static final Type<GrimoireFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "grimoire_fx"));

    /**
     * kind, the ids and duration travel as VarInts, so small non-negative values take one byte,
     * while a negative id such as -1 takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GrimoireFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            },
            buf -> new GrimoireFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong()));

    /**
     * The seed is whatever the caller stored in the packet; nothing here derives or changes it.
     */
    public static void send(ServerLevel level, Vec3 at, GrimoireFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork moves the client handler off the network thread and onto the main thread.
        ctx.enqueueWork(() -> GrimoireClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
