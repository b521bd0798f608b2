/*
 * Sends short cues about one target entity, naming a source entity and two ints whose meaning
 * depends on kind. send runs on the server, builds the packet from the two entities' ids and
 * delivers it to players tracking the target and to the target itself. Clients pass it to
 * BelphegorClient.handle on the game thread. All five fields are varints, written and read in the
 * same order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.BelphegorClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Belphegor's effect cues in one kind-word packet; kind decides what
 * {@code stacks}/{@code duration} mean.
 */
public record BelphegorFxPacket(int kind, int targetId, int sourceId,
                                int stacks, int duration) implements CustomPacketPayload {

    /**
     * Kind values are raw ints on the wire, so both ends must agree on each number.
     */
    public static final int PHANTASM = 0;

    public static final int STRIKE = 1;

    public static final int EXECUTE = 2;

    public static final CustomPacketPayload.Type<BelphegorFxPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "belphegor_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BelphegorFxPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> write(b, p), BelphegorFxPacket::read);

    public static void send(LivingEntity target, int kind, LivingEntity source, int stacks, int duration) {
        // Client-side calls return early, so shared code may call this while only the server
        // sends.
        if (target.level().isClientSide()) return;
        // source.getId() is read unconditionally, so source must be non-null.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new BelphegorFxPacket(kind, target.getId(), source.getId(), stacks, duration));
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> BelphegorClient.handle(this));
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static BelphegorFxPacket read(RegistryFriendlyByteBuf buf) {
        // Reads the fields back in write's order: kind, target, source, stacks, duration.
        return new BelphegorFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt());
    }

    private static void write(RegistryFriendlyByteBuf buf, BelphegorFxPacket p) {
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.targetId);
        buf.writeVarInt(p.sourceId);
        buf.writeVarInt(p.stacks);
        buf.writeVarInt(p.duration);
    }
}
