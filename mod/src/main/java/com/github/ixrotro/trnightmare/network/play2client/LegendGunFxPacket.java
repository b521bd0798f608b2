/*
 * Broadcasts one shot of the legend gun to nearby clients, where LegendGunClient.handle draws it.
 * The shot is a line from the firing point to an end point, plus a heavy flag. send is the only
 * server entry point: it spreads the two Vec3s into six doubles and sends to every player near the
 * start point. The codec writes those seven fields and reads them back in the same order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.LegendGunClient;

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
 * 伝説の拳銃の発射演出。発射点の周囲 {@link #RANGE} 内のプレイヤーに射線 (from→to) を描かせる。
 */
public record LegendGunFxPacket(double ax, double ay, double az, double bx, double by, double bz, boolean heavy)
        implements CustomPacketPayload {

    /**
     * Radius in blocks measured from the from point, not from to. A player within range of the far
     * end of a long shot, but not of its start, never receives it.
     */
    private static final double RANGE = 128.0;

    public static final CustomPacketPayload.Type<LegendGunFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "legend_gun_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LegendGunFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.ax);
                buf.writeDouble(p.ay);
                buf.writeDouble(p.az);
                buf.writeDouble(p.bx);
                buf.writeDouble(p.by);
                buf.writeDouble(p.bz);
                buf.writeBoolean(p.heavy);
            },
            buf -> new LegendGunFxPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean()));

    public static void send(ServerLevel level, Vec3 from, Vec3 to, boolean heavy) {
        PacketDistributor.sendToPlayersNear(level, null, from.x, from.y, from.z, RANGE,
                new LegendGunFxPacket(from.x, from.y, from.z, to.x, to.y, to.z, heavy));
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> LegendGunClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
