/*
 * Tells nearby clients to show DamageCapClient's effect at one point. The send method broadcasts
 * the record to players within RANGE of its own at position. The codec writes position, size and
 * seed in that order, and handle runs DamageCapClient.handle on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DamageCapClient;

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
 * Server to every player near {@code at}, driving {@link DamageCapClient}'s effect where a hit was
 * brought down to the damage cap.
 */
public record DamageCapFxPacket(Vec3 at, float size, long seed) implements CustomPacketPayload {

    /**
     * Radius in blocks around at; for example, a player 50 blocks from the capped hit gets no
     * packet.
     */
    private static final double RANGE = 48;

    public static final Type<DamageCapFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "damage_cap_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DamageCapFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVec3(p.at);
                buf.writeFloat(p.size);
                buf.writeLong(p.seed);
            }, buf -> new DamageCapFxPacket(buf.readVec3(), buf.readFloat(), buf.readLong()));

    public static void send(ServerLevel level, DamageCapFxPacket packet) {
        // Centring on packet.at keeps the send point and the drawn point the same, and the null
        // exclusion includes every nearby player.
        PacketDistributor.sendToPlayersNear(level, null, packet.at.x, packet.at.y, packet.at.z, RANGE, packet);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> DamageCapClient.handle(this));
    }
}
