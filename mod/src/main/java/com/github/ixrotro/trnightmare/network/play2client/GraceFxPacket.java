/*
 * Sends one of Grace's visual cues, chosen by kind, from server to client with an entity id, two
 * vectors, a lifetime, a power, a variant and a seed. send builds the packet, derives the seed and
 * sends it to every player within RANGE of pos. The codec writes and reads the fields in the same
 * order, and handle passes the decoded record to GraceClient on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.GraceClient;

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
 * All of Grace's VFX cues in one S2C packet, switched on {@link #kind}, painted on nearby clients by
 * {@link GraceClient}. {@link #seed} is derived from the entity, the kind and the game time, so every viewer of
 * the same cue gets the same value.
 */
public record GraceFxPacket(int kind, int entityId, Vec3 pos, Vec3 dir, int life, float power, int variant, long seed) implements CustomPacketPayload {

    /**
     * The kind codes come in groups spaced by tens, with unused numbers between the groups. Any
     * int still encodes and decodes, because kind goes over the wire as a plain VarInt.
     */
    public static final int SUN_AURA = 0, SUN_CHARGE = 1, SUN_THROWN = 2, SUN_HALO = 3, SUN_ASCEND = 4,
            SUN_BLAST = 5, SUN_FIST_CHARGE = 6, SUN_FIST = 7,
            WIND_DISC = 10, WIND_SPHERE = 11, WIND_KAMAKAZE = 12, WIND_STORM = 13, WIND_BURST = 14, WIND_SHRED = 15,
            SEA_PILLAR = 20, SEA_PRISON = 21, SEA_LIQUID = 22, SEA_OCEAN = 23, SEA_LIQUEFY = 24,
            FLASH_STEP = 30, FLASH_GOLDEN = 31, FLASH_RUBY = 32, FLASH_SANCTUARY = 33, ENLIL = 40;

    private static final double RANGE = 160;

    public static final Type<GraceFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "grace_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GraceFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.entityId);
                buf.writeVec3(p.pos);
                buf.writeVec3(p.dir);
                buf.writeVarInt(p.life);
                buf.writeFloat(p.power);
                buf.writeVarInt(p.variant);
                buf.writeLong(p.seed);
            },
            buf -> new GraceFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readLong()));

    public static void send(ServerLevel level, int kind, int entityId, Vec3 pos, Vec3 dir, int life, float power, int variant) {
        // The seed depends only on the entity, the kind and the game time, so every receiver of
        // one cue gets the same value. For entity 5, kind SUN_THROWN (2) and game time 1000 it is
        // 155 + 15838 + 1000 = 16993. Two sends of the same kind for one entity in the same tick
        // share a seed.
        GraceFxPacket packet = new GraceFxPacket(kind, entityId, pos, dir, life, power, variant, entityId * 31L + kind * 7919L + level.getGameTime());
        // Receivers are picked by their distance from pos; dir plays no part in who gets the
        // packet.
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork runs the client code on the main thread rather than on the network thread
        // that decoded the packet.
        ctx.enqueueWork(() -> GraceClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
