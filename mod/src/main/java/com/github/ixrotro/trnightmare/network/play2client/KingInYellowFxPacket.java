/*
 * Carries a king in yellow effect aimed at a target to the client, where it is passed to
 * KingInYellowClient.add on the main thread. STREAM_CODEC writes the fields in declaration order,
 * with the position written as three doubles via writeVec3.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.KingInYellowClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 王の黄衣の演出。ターゲット id と位置 at、落下/間隔 tick、seed を持つ。
 */
public record KingInYellowFxPacket(int targetId, Vec3 at, int fallTicks, int gapTicks, long seed)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<KingInYellowFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "king_in_yellow_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, KingInYellowFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The reader below must take the values in this same order: id, position, the two
                // tick counts, then seed.
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.at);
                buf.writeVarInt(p.fallTicks);
                buf.writeVarInt(p.gapTicks);
                buf.writeLong(p.seed);
            },
            buf -> new KingInYellowFxPacket(buf.readVarInt(), buf.readVec3(), buf.readVarInt(), buf.readVarInt(),
                    buf.readLong()));

    public void handle(IPayloadContext ctx) {
        // Queued because the payload arrives on a network thread rather than the client's main
        // thread.
        ctx.enqueueWork(() -> KingInYellowClient.add(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
