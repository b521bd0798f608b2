/*
 * Carries a Trace Storage GUI action from client to server. The codec writes the action code as a
 * varint and the key as a UTF string of at most 256 characters, then reads them back in the same
 * order. On receipt the handler queues the work for the game thread and passes both values to
 * TraceStorageMenu.handle, but only when the sender is a ServerPlayer.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.trace.TraceStorageMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Client→server action from the Trace Storage GUI. {@code action} is {@link #SELECT} or
 *  {@link #FORGET}, applied to {@code key}; handled server-side by {@link TraceStorageMenu#handle}. */
public record TraceStorageActionPacket(int action, String key) implements CustomPacketPayload {

    /**
     * The codes are not checked here, so any decoded int reaches TraceStorageMenu.handle
     * unchanged.
     */
    public static final int SELECT = 0;
    public static final int FORGET = 1;

    public static final Type<TraceStorageActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "trace_storage_action"));

    /**
     * Encoder and decoder must keep the same field order and the same 256 limit; a longer key
     * fails to encode or decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TraceStorageActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { buf.writeVarInt(p.action); buf.writeUtf(p.key, 256); },
                    buf -> new TraceStorageActionPacket(buf.readVarInt(), buf.readUtf(256)));

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // If the context holds no ServerPlayer, the action is silently dropped.
            if (ctx.player() instanceof ServerPlayer player) {
                TraceStorageMenu.handle(player, action, key);
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
