/*
 * Carries one entity UUID from server to client and passes it to
 * FutureAttackPredictionClientHandler.onPredictedTarget on the client's main thread. The UUID is
 * the only field on the wire, so encode and decode each touch just that one value and must stay in
 * step.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.FutureAttackPredictionClientHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record FutureAttackPredictionTargetPacket(UUID targetUuid) implements CustomPacketPayload {

    /**
     * Registration id for this payload; both sides must use the same namespace and path or the
     * packet is not matched.
     */
    public static final Type<FutureAttackPredictionTargetPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "future_attack_prediction_target"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FutureAttackPredictionTargetPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    public void handle(IPayloadContext ctx) {
        // enqueueWork moves the call off the network thread that decoded the packet and onto the
        // client's main thread, where game state may be touched.
        ctx.enqueueWork(() -> FutureAttackPredictionClientHandler.onPredictedTarget(this.targetUuid));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static FutureAttackPredictionTargetPacket decode(RegistryFriendlyByteBuf buf) {
        return new FutureAttackPredictionTargetPacket(buf.readUUID());
    }

    private static void encode(RegistryFriendlyByteBuf buf, FutureAttackPredictionTargetPacket packet) {
        buf.writeUUID(packet.targetUuid());
    }
}
