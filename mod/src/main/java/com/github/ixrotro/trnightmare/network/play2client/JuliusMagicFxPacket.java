/*
 * Carries one phase of a Julius magic effect to clients, using the same nine-field layout as the
 * gravity packet. send delivers it to every player within RANGE of a point, and sendTo delivers it
 * to one player only. handle forwards the decoded record to JuliusMagicClient on the client's main
 * thread. kind picks one of the constants below, and decode reads the fields in exactly the order
 * encode writes them.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.JuliusMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: a Julius magic effect phase. Same layout as
 * {@link GravityMagicFxPacket}: each client builds the visual itself from the
 * fields and {@code seed}. {@link #send} reaches every player nearby,
 * {@link #sendTo} a single player.
 */
public record JuliusMagicFxPacket(int kind, int casterId, int targetId,
                                  Vec3 start, Vec3 end, int duration,
                                  float value, float extra, long seed) implements CustomPacketPayload {

    /**
     * Kind codes 0 to 10, sent as a VarInt. GRIGORA, GLIMPSE and OVER_TIME each have follow-up
     * codes for later stages of the same effect. The value is not checked on either side of the
     * codec.
     */
    public static final int STEAL = 0;
    public static final int GRIGORA = 1;
    public static final int GRIGORA_HOLD = 2;
    public static final int GRIGORA_END = 3;
    public static final int MEND = 4;
    public static final int GLIMPSE = 5;
    public static final int GLIMPSE_MARK = 6;
    public static final int GLIMPSE_SKIP = 7;
    public static final int GLIMPSE_END = 8;
    public static final int OVER_TIME = 9;
    public static final int OVER_TIME_END = 10;

    /**
     * Radius in blocks around the point passed to send.
     */
    private static final double RANGE = 192.0;

    public static final Type<JuliusMagicFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "julius_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, JuliusMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

    /**
     * at only selects receivers and is not part of the payload; null as the excluded player means
     * nobody in range is skipped.
     */
    public static void send(ServerLevel level, Vec3 at, JuliusMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /**
     * Reaches just this player wherever they are, with no distance check, for effects only that
     * player should see.
     */
    public static void sendTo(ServerPlayer player, JuliusMagicFxPacket packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> JuliusMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Same field sequence as encode: three VarInts, two vectors, a VarInt duration, two floats and
     * the seed. Reordering one side shifts every later field.
     */
    private static JuliusMagicFxPacket decode(RegistryFriendlyByteBuf buf) {
        return new JuliusMagicFxPacket(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVec3(),
                buf.readVec3(),
                buf.readVarInt(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readLong());
    }

    private static void encode(RegistryFriendlyByteBuf buf, JuliusMagicFxPacket p) {
        // kind, ids and duration are VarInts, which stay short for small non-negative numbers; a
        // negative value always takes five bytes.
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.casterId);
        buf.writeVarInt(p.targetId);
        buf.writeVec3(p.start);
        buf.writeVec3(p.end);
        buf.writeVarInt(p.duration);
        buf.writeFloat(p.value);
        buf.writeFloat(p.extra);
        buf.writeLong(p.seed);
    }
}
