/*
 * Copies one entity's appearance settings to clients, keyed by entity id: an element, a cosmetics
 * int, a hide-armor flag and an int array of colors. The codec writes the fields in that order.
 * The handler forwards the decoded fields unchanged to SpiritUnionClientState.onSync on the client
 * main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.SpiritUnionClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Publishes an entity's Spirit Union look: element, cosmetics, colors and the hide-armor
 * preference, so clients can render it.
 */
public record SpiritUnionSyncPayload(int entityId, int element, int cosmetics, boolean hideArmor, int[] colors) implements CustomPacketPayload {

    /**
     * Marker for no element. It survives the byte encoding because -1 fits in a signed byte.
     */
    public static final int NONE = -1;

    public static final CustomPacketPayload.Type<SpiritUnionSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "spirit_union_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritUnionSyncPayload> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> {
                buf.writeVarInt(pkt.entityId());
                // element is sent as a single byte and readByte sign-extends it, so only values
                // from -128 to 127 arrive intact. For example, 200 would come back as -56.
                buf.writeByte(pkt.element());
                buf.writeVarInt(pkt.cosmetics());
                buf.writeBoolean(pkt.hideArmor());
                // The colors array is length-prefixed, so its length may differ between sends and
                // may be zero.
                buf.writeVarIntArray(pkt.colors());
            }, buf -> new SpiritUnionSyncPayload(
                    buf.readVarInt(), buf.readByte(), buf.readVarInt(), buf.readBoolean(), buf.readVarIntArray()));

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> SpiritUnionClientState
                .onSync(entityId, element, cosmetics, hideArmor, colors));
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
