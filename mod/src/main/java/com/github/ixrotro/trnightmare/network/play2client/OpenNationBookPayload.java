/*
 * Delivers the Nation Book contents as a single NBT compound and opens the matching screen on the
 * client. The codec writes and reads only that tag, and handle runs the open call on the client
 * main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.NationBookScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** S → C: opens the Nation Book screen with the given data. */
public record OpenNationBookPayload(CompoundTag data) implements CustomPacketPayload {

    public static final Type<OpenNationBookPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "open_nation_book"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenNationBookPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeNbt(pkt.data()),
                    buf -> new OpenNationBookPayload(buf.readNbt())
            );

    public void handle(IPayloadContext ctx) {
        // A null tag from readNbt is replaced by an empty compound, so NationBookScreen.open never
        // gets null.
        ctx.enqueueWork(() -> NationBookScreen.open(this.data != null ? this.data : new CompoundTag()));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
