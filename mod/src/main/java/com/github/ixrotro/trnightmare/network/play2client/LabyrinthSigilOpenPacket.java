/*
 * Tells a client to open the labyrinth sigil screen with the values it should show. The record is
 * decoded field by field. Then, on the client's main thread, LabyrinthSigilScreen.open receives
 * all six fields.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.LabyrinthSigilScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** クライアントに迷宮の印の画面を開かせる。 */
public record LabyrinthSigilOpenPacket(long key, int floors, int current, int cooldown,
                                       int[] modifiers, int[] themes) implements CustomPacketPayload {

    public static final Type<LabyrinthSigilOpenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth_sigil_open"));

    /**
     * The decoder passes 64 as the largest allowed length for each int array. If the server writes
     * a longer modifiers or themes array, decoding fails, so the sending side must keep both
     * within 64 entries.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LabyrinthSigilOpenPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeLong(pkt.key);
                buf.writeVarInt(pkt.floors);
                buf.writeVarInt(pkt.current);
                buf.writeVarInt(pkt.cooldown);
                // Each array is written as a VarInt length followed by VarInt elements, so an
                // empty array costs one byte.
                buf.writeVarIntArray(pkt.modifiers);
                buf.writeVarIntArray(pkt.themes);
            },
            buf -> new LabyrinthSigilOpenPacket(buf.readLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarIntArray(64), buf.readVarIntArray(64)));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> LabyrinthSigilScreen.open(key, floors, current, cooldown, modifiers, themes));
    }
}
