/*
 * Carries one cosmetic shadow magic effect from server to client. The server builds a record and
 * calls send, which broadcasts it to players within RANGE blocks of a point. The codec writes the
 * nine fields in a fixed order, and the reader rebuilds them in that same order. On arrival,
 * handle defers the record to the main client thread, where ShadowMagicClient reads the fields
 * according to kind.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ShadowMagicClient;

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
 * Shadow magic cosmetic feed (s2c): one record shared by every effect, dispatched by {@link #kind}
 * and broadcast to players near the given position.
 */
public record ShadowMagicFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end,
                                  int duration, float value, float extra, long seed) implements CustomPacketPayload {

    // effect kinds
    public static final int STEP = 0, SPIKE = 1, BIND = 2, BIND_END = 3,
            CLONE_RISE = 4, CLONE_FADE = 5, MELD = 6, MELD_END = 7,
            TIDE = 8, SINK = 9, LASH = 10, PULSE = 11;

    /**
     * Radius in blocks given to sendToPlayersNear, measured from the point passed to send; a
     * player 200 blocks away receives nothing.
     */
    private static final double RANGE = 192.0;

    public static final Type<ShadowMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "shadow_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShadowMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        // Read and write order must match exactly. kind, the two ids and duration
                        // are VarInts, so values 0 to 127 (every kind here) take one byte and a
                        // negative id takes five. value and extra are raw 4-byte floats, and seed
                        // is an 8-byte long.
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.casterId);
                        buf.writeVarInt(p.targetId);
                        buf.writeVec3(p.start);
                        buf.writeVec3(p.end);
                        buf.writeVarInt(p.duration);
                        buf.writeFloat(p.value);
                        buf.writeFloat(p.extra);
                        buf.writeLong(p.seed);
                    },
                    buf -> new ShadowMagicFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(),
                            buf.readFloat(), buf.readLong()));

    /**
     * The null second argument excludes no player, so a player at the point also receives the
     * packet.
     */
    public static void send(ServerLevel level, Vec3 at, ShadowMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork runs the client call on the main thread instead of the network thread that
        // decoded the packet.
        ctx.enqueueWork(() -> ShadowMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
