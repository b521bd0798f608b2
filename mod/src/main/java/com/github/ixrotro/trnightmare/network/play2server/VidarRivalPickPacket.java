/*
 * Sends the player's rival choice to the server as a UUID followed by a boolean teleport flag. On
 * receipt the work is queued for the game thread, and VidarRivals.choose runs only when the sender
 * is a ServerPlayer.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar.VidarRivals;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Sent when the player picks a rival. {@code rival} is the chosen rival's UUID and {@code teleport}
 *  is passed through to the server-side handler {@link VidarRivals#choose}. */
public record VidarRivalPickPacket(UUID rival, boolean teleport) implements CustomPacketPayload {

    /**
     * This namespaced id tags the payload on the wire, so it must not clash with any other
     * payload's id.
     */
    public static final Type<VidarRivalPickPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "vidar_rival_pick"));

    /**
     * The UUID is written before the boolean, and the reader must keep that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VidarRivalPickPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> { buf.writeUUID(pkt.rival); buf.writeBoolean(pkt.teleport); },
                    buf -> new VidarRivalPickPacket(buf.readUUID(), buf.readBoolean()));

    public void handle(IPayloadContext ctx) {
        // enqueueWork defers the choice to the game thread, so VidarRivals.choose touches the
        // player and world there.
        ctx.enqueueWork(() -> {
            // A context without a ServerPlayer drops the pick.
            if (ctx.player() instanceof ServerPlayer player) {
                VidarRivals.choose(player, rival, teleport);
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
