/*
 * Sends title editor data to a client as NBT, with a flag named open, and passes the result to
 * TitleEditorScreen on the client main thread. The codec writes the flag before the tag. The
 * reader turns a missing tag into an empty one.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.TitleEditorScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record TitleEditorSnapshotPacket(boolean open, CompoundTag data) implements CustomPacketPayload {
    public static final Type<TitleEditorSnapshotPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "title_editor_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TitleEditorSnapshotPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBoolean(p.open);
                // The tag is written as binary NBT, and a null tag is written as an empty marker.
                buf.writeNbt(p.data);
            }, buf -> {
                boolean open = buf.readBoolean();
                // readNbt returns null when that empty marker is read.
                CompoundTag data = buf.readNbt();
                // Falling back to an empty CompoundTag means receive never gets a null data tag.
                return new TitleEditorSnapshotPacket(open, data == null ? new CompoundTag() : data);
            });

    public void handle(IPayloadContext ctx) {
        // The screen is updated on the client main thread, not the network thread.
        ctx.enqueueWork(() -> TitleEditorScreen.receive(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
