/*
 * Carries a KeyOfDemons action from client to server as an action number plus two strings, id and
 * value. The codec writes and reads them in that order. handle() passes all three with the sending
 * player to KeyOfDemons.handle on the server thread.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon.KeyOfDemons;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record KeyOfDemonsActionPacket(int action, String id, String value) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<KeyOfDemonsActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "key_of_demons_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KeyOfDemonsActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.action);
                        // writeUtf without a length uses the buffer's default maximum of 32767
                        // characters, and readUtf applies the same default. Both strings may
                        // therefore be far longer than the 32-character blueprint id.
                        buf.writeUtf(p.id);
                        buf.writeUtf(p.value);
                    },
                    buf -> new KeyOfDemonsActionPacket(buf.readVarInt(), buf.readUtf(), buf.readUtf()));

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The call runs only when the context player is a ServerPlayer.
                KeyOfDemons.handle(player, action, id, value);
            }
        });
    }
}
