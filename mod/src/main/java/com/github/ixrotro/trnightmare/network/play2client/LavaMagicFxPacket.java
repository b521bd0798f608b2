/*
 * Bundles one lava-magic effect event for clients: a kind code taken from the constants below, the
 * caster and target entity ids, two points, a duration, two float parameters and a random seed.
 * The server builds a packet and calls send, which delivers it to every player in that level
 * within RANGE of a given point. On arrival, handle forwards the whole record to LavaMagicClient
 * on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.LavaMagicClient;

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
 * 마그마 술식 연출 트리거. {@code kind}로 연출 종류를 가르고, 지점 주변 192블록 안의 플레이어에게 전송된다.
 */
public record LavaMagicFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end,
                                int duration, float value, float extra, long seed)
        implements CustomPacketPayload {

    /** 마그마 주먹. */
    public static final int FIST = 0;
    /** 주먹 명중. */
    public static final int FIST_HIT = 1;
    public static final int FLOW = 2;
    public static final int POOL = 3;
    /** 마그마 갑옷. */
    public static final int ARMOR = 4;
    /** 마그마 갑옷 피격. */
    public static final int ARMOR_HIT = 5;
    /** 화산. */
    public static final int VOLCANO = 6;
    public static final int METEOR = 7;
    /** 운석 착탄. */
    public static final int METEOR_HIT = 8;
    /** 분출 예고. */
    public static final int ERUPTION_WARN = 9;
    /** 분출. */
    public static final int ERUPTION = 10;

    /**
     * Radius in blocks around the send point. For example, a player 150 blocks from the center
     * receives the packet, and one 200 blocks away does not.
     */
    private static final double RANGE = 192.0;

    public static final Type<LavaMagicFxPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "lava_magic_fx")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LavaMagicFxPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                // Field order here must match the constructor argument order in the reader below,
                // or every later value shifts silently. Each Vec3 costs three doubles, 24 bytes,
                // while a small int such as a kind of 10 takes one VarInt byte.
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
            buf -> new LavaMagicFxPacket(
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readLong()
            )
        );

    public static void send(ServerLevel level, Vec3 center, LavaMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> LavaMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
