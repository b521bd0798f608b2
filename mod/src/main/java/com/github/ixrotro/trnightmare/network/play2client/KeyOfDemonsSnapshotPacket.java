/*
 * Ships a Key of Demons snapshot, an NBT compound plus an open flag, from server to client, and
 * passes the whole packet to KeyOfDemonsScreen.receive on the client's main thread. encode writes
 * the flag before the tag, and decode reads them back in that order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.KeyOfDemonsScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: a Key of Demons snapshot handed to {@link KeyOfDemonsScreen},
 * together with the {@code open} flag. A missing tag is read as an empty one.
 */
public record KeyOfDemonsSnapshotPacket(boolean open, CompoundTag data) implements CustomPacketPayload {

    /**
     * Registration id for this payload; server and client must agree on it.
     */
    public static final Type<KeyOfDemonsSnapshotPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "key_of_demons_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KeyOfDemonsSnapshotPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

    public void handle(IPayloadContext ctx) {
        // The whole record is handed over, so the screen reads both open and data itself.
        ctx.enqueueWork(() -> KeyOfDemonsScreen.receive(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static KeyOfDemonsSnapshotPacket decode(RegistryFriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        // readNbt returns null when an empty tag was written. It is swapped for a new empty
        // CompoundTag, so receive never gets a null data field.
        CompoundTag data = buf.readNbt();
        return new KeyOfDemonsSnapshotPacket(open, data == null ? new CompoundTag() : data);
    }

    private static void encode(RegistryFriendlyByteBuf buf, KeyOfDemonsSnapshotPacket p) {
        buf.writeBoolean(p.open);
        // writeNbt accepts null and writes an empty tag for it. A null data on the server
        // therefore arrives as an empty compound after decode.
        buf.writeNbt(p.data);
    }
}
