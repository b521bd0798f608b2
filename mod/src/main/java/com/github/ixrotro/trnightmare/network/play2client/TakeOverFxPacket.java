/*
 * Describes one short visual effect from a take-over ability and broadcasts it to nearby clients.
 * The kind constants choose which effect the client draws. The other fields give the caster id,
 * start and end points, a tier, three colour ints, an intensity and a seed. Server code builds a
 * packet and calls send, which delivers it to players within RANGE of a point. On each client the
 * handler queues TakeOverClient.handle on the main thread with the whole packet.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.TakeOverClient;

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
 * 夺舍相关短事件视觉：吸收 / 变身 / 回归 / 邪恶爆炸 / 爆破 / 瞬移 / 吐息。
 *
 * 统一字段：原点 → 终点、档位、主/次/高光颜色、强度、seed（客户端确定性随机）。
 */
public record TakeOverFxPacket(
        int kind,
        int casterId,     // 主施法者
        Vec3 start,
        Vec3 end,
        int tier,         // 档位 / 量级
        int primary,      // 主色
        int secondary,    // 次色
        int accent,       // 高光色
        float value,      // 强度
        long seed
) implements CustomPacketPayload {

    // ---- kind 常量 ----
    public static final int ABSORB = 0;
    /**
     * Kinds travel as plain VarInts, so these numbers must stay the same on server and client.
     */
    public static final int TRANSFORM = 1;
    public static final int REVERT = 2;
    public static final int EVIL_EXPLOSION = 3;
    public static final int BLAST = 4;
    public static final int BLINK = 5;
    public static final int BREATH = 6;

    /**
     * Radius in blocks around the point passed to send; players farther away do not receive the
     * packet.
     */
    private static final double RANGE = 128.0D;

    public static final Type<TakeOverFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "take_over_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TakeOverFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Ids and tier use VarInts, which are short for small non-negative values. Colours
                // use fixed four-byte ints, because as VarInts any colour with its top bits set
                // would take five bytes.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.tier);
                buf.writeInt(p.primary);
                buf.writeInt(p.secondary);
                buf.writeInt(p.accent);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            },
            (buf) -> new TakeOverFxPacket(
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(),
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readFloat(), buf.readLong()
            )
    );

    public static void send(ServerLevel level, Vec3 at, TakeOverFxPacket packet) {
        // Passing null as the excluded player means no player inside the radius is skipped.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext context) {
        // Queues the client-side drawing on the main thread instead of running it in the network
        // handler.
        context.enqueueWork(() -> TakeOverClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
