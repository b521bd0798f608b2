/*
 * Sends a law control action from client to server as an action number and two strings, a and b.
 * The codec writes and reads them in that order. handle() passes all three with the sending player
 * to LawControl.handle on the server thread.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.util.LawControl;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record LawControlActionPacket(int action, String a, String b) implements CustomPacketPayload {

    public static final Type<LawControlActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "law_control_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LawControlActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.action);
                        // Both strings use the default length cap of writeUtf and readUtf, 32767
                        // characters, and no tighter limit is set here.
                        buf.writeUtf(p.a);
                        buf.writeUtf(p.b);
                    },
                    buf -> new LawControlActionPacket(buf.readVarInt(), buf.readUtf(), buf.readUtf()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The work is skipped when the context player is not a ServerPlayer.
                LawControl.handle(player, action, a, b);
            }
        });
    }
}
