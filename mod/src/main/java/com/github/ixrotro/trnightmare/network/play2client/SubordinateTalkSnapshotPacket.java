/*
 * Sends a snapshot of one entity's talk data to a client as NBT, together with a flag named open,
 * for SubordinateTalkScreen. The codec writes the entity id, the flag and the tag in that order.
 * The reader never hands on a null tag.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.SubordinateTalkScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SubordinateTalkSnapshotPacket(int entityId, boolean open, CompoundTag data) implements CustomPacketPayload {
    public static final Type<SubordinateTalkSnapshotPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "subordinate_talk_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SubordinateTalkSnapshotPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.entityId);
                buf.writeBoolean(p.open);
                // The tag is written as binary NBT after the id and the flag.
                buf.writeNbt(p.data);
            }, buf -> {
                int entityId = buf.readVarInt();
                boolean open = buf.readBoolean();
                // readNbt returns null when no tag was written, for example after writeNbt(null).
                CompoundTag data = buf.readNbt();
                // A null tag is replaced with an empty CompoundTag, so receive always gets a
                // non-null tag.
                return new SubordinateTalkSnapshotPacket(entityId, open, data == null ? new CompoundTag() : data);
            });

    public void handle(IPayloadContext ctx) {
        // The screen update is queued onto the client main thread.
        ctx.enqueueWork(() -> SubordinateTalkScreen.receive(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
