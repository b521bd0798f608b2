/*
 * Carries one light-magic effect event to clients, using the same nine fields and wire layout as
 * the lava effect packet. Those fields are a kind code, caster and target ids, start and end
 * points, a duration, two float parameters and a seed. There are two delivery paths: send reaches
 * every player in the level within RANGE of a point, and sendTo reaches a single player. handle
 * passes the decoded record to LuminMagicClient on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.LuminMagicClient;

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
 * 빛 술식 연출 트리거. {@link com.github.ixrotro.trnightmare.client.event.LuminMagicClient}가 처리한다.
 *
 * <p>{@link #send}는 지점 주변 192블록 안의 플레이어에게, {@link #sendTo}는 한 플레이어에게만 보낸다.</p>
 */
public record LuminMagicFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end,
                                 int duration, float value, float extra, long seed)
        implements CustomPacketPayload {

    /**
     * Kind codes stored in the kind field. They are plain ints, so the codec accepts any value and
     * the client side decides what each one means.
     */
    public static final int FLASH = 0;
    public static final int SCREEN = 1;
    public static final int HIT = 2;
    public static final int STEP = 3;
    public static final int VEIL = 4;
    public static final int VEIL_END = 5;
    public static final int BURST = 6;
    public static final int SWORD = 7;
    public static final int SWORD_END = 8;
    public static final int SWEEP = 9;
    public static final int RAIN = 10;
    public static final int DAYBREAK = 11;

    /**
     * The 192-block radius used by send; sendTo does not use it.
     */
    private static final double RANGE = 192.0;

    public static final Type<LuminMagicFxPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "lumin_magic_fx")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LuminMagicFxPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                // Write order must mirror the read order in the decoder lambda. The two Vec3
                // points take 48 bytes between them.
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
            buf -> new LuminMagicFxPacket(
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readLong()
            )
        );

    public static void send(ServerLevel level, Vec3 center, LuminMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, RANGE, packet);
    }

    /** 개인 전파. */
    public static void sendTo(ServerPlayer player, LuminMagicFxPacket packet) {
        // Reaches only this player, regardless of distance.
        PacketDistributor.sendToPlayer(player, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> LuminMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
