/*
 * Bundles one solar visual as a kind code, the user's entity id, a position and direction, a
 * lifetime, a power, a variant and a seed. It sends the packet to every player within 128 blocks
 * of a chosen centre. The Entity overload builds the packet and its seed from the user and its
 * level, then delegates to the ServerLevel overload. On a client level it sends nothing. On
 * receipt the packet is queued onto the client main thread and passed to SolarClient.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SolarClient;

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
 * Solar effect broadcast (server to client). The server sends this to players near the
 * emission point; clients hand it to {@link SolarClient}.
 */
public record SolarFxPacket(int kind, int userId, Vec3 pos, Vec3 dir, int life, float power, int variant, long seed)
        implements CustomPacketPayload {

    /**
     * Values for kind. Neither send method checks kind against them.
     */
    public static final int AURA = 0;
    public static final int AURA_END = 1;
    public static final int CHARGE = 2;
    public static final int CANCEL = 3;
    public static final int FLARE = 4;
    public static final int CLEAVER = 5;
    public static final int GATHER = 6;
    public static final int ASCEND = 7;
    public static final int PROMINENCE = 8;
    public static final int SIGIL = 9;
    public static final int SPIRAL = 10;
    public static final int SCORCH = 11;

    private static final double RANGE = 128.0D;

    public static final Type<SolarFxPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "solar_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SolarFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.userId);
                buf.writeVec3(p.pos);
                buf.writeVec3(p.dir);
                buf.writeVarInt(p.life);
                buf.writeFloat(p.power);
                buf.writeVarInt(p.variant);
                buf.writeLong(p.seed);
            }, buf -> new SolarFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readLong()));

    /**
     * The radius is fixed at RANGE around at, which may differ from the packet's own pos. The null
     * player excludes nobody.
     */
    public static void send(ServerLevel level, Vec3 at, SolarFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /** Convenience: sends around the user, with a seed derived from the user id and game time. */
    public static void send(Entity user, int kind, Vec3 pos, Vec3 dir, int life, float power, int variant) {
        // The centre is the user's position, not pos, so an effect placed far from the user
        // reaches players near the user. Seed example: user id 42 at game time 1000 gives 42 * 31
        // + 1000 = 2302. The same user therefore gets a new seed each tick, and all recipients of
        // one packet share it.
        if (user.level() instanceof ServerLevel level) {
            send(level, user.position(), new SolarFxPacket(kind, user.getId(), pos, dir, life, power, variant,
                    user.getId() * 31L + level.getGameTime()));
        }
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> SolarClient.handle(SolarFxPacket.this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
