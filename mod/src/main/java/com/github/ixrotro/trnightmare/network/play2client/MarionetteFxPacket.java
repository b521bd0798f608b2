/*
 * Encodes the caster id, target id and on flag as two VarInts and a boolean. On the client, it
 * defers MarionetteClient.handle to the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.golemancy.MarionetteClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 꼭두각시 줄 연출의 트리거: 시전자와 대상, 그리고 조종 시작/종료 여부만 보낸다.
 */
public record MarionetteFxPacket(int casterId, int targetId, boolean on) implements CustomPacketPayload {

    public static final Type<MarionetteFxPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "marionette_fx")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, MarionetteFxPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                // The decoder rebuilds the record from the same three values in this order, so
                // adding a field means changing both lambdas together.
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeBoolean(p.on);
            },
            buf -> new MarionetteFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readBoolean())
        );

    public void handle(IPayloadContext ctx) {
        // Runs through enqueueWork, so MarionetteClient is called on the main game thread and not
        // on the network thread.
        ctx.enqueueWork(() -> MarionetteClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
