/*
 * Delivers the Nation Panel contents as a single NBT compound and opens the panel screen on the
 * client. The codec writes and reads only that tag, and handle runs the open call on the client
 * main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.NationPanelScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** S → C: opens the Nation Panel screen with the given data. */
public record OpenNationPanelPayload(CompoundTag data) implements CustomPacketPayload {

    public static final Type<OpenNationPanelPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "open_nation_panel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenNationPanelPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeNbt(pkt.data()),
                    buf -> new OpenNationPanelPayload(buf.readNbt())
            );

    public void handle(IPayloadContext ctx) {
        // A null tag from readNbt is replaced by an empty compound, so NationPanelScreen.open
        // always receives a usable tag.
        ctx.enqueueWork(() -> NationPanelScreen.open(this.data != null ? this.data : new CompoundTag()));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
