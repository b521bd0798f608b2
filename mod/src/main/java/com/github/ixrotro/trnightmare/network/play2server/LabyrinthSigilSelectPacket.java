/*
 * Sends a player's labyrinth sigil choice to the server as a 64-bit key and a floor number. The
 * codec writes them in that order. handle() queues LabyrinthCheckpoints.select with the sending
 * player, key and floor on the server thread.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthCheckpoints;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record LabyrinthSigilSelectPacket(long key, int floor) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LabyrinthSigilSelectPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth_sigil_select"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LabyrinthSigilSelectPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The key goes out as a fixed 8-byte long rather than a VarInt, so every
                        // 64-bit value, negatives included, costs the same and round-trips
                        // exactly.
                        buf.writeLong(p.key);
                        buf.writeVarInt(p.floor);
                    },
                    buf -> new LabyrinthSigilSelectPacket(buf.readLong(), buf.readVarInt()));

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Packets from anything but a ServerPlayer are ignored.
                LabyrinthCheckpoints.select(player, key, floor);
            }
        });
    }
}
