/*
 * Ships a soul capability snapshot to the client as an NBT compound together with the numeric id
 * of the entity it belongs to. A packet is built from an existing tag, from ISoulData serialized
 * with the given registry access, or by reading a buffer. STREAM_CODEC and toBytes both write the
 * tag first and the int second, and both readers read them in that order. Handling queues
 * ClientAccess.updatePlayerCapability with the id and the tag on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.client.ClientAccess;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public class SyncSoulCapabilityPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncSoulCapabilityPacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "sync_soul_capability")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSoulCapabilityPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            // The tag is written before the entity id, and each reader below depends on this
            // order.
            buf.writeNbt(packet.tag);
            buf.writeInt(packet.entityId);
        },
        (buf) -> new SyncSoulCapabilityPacket(
            Objects.requireNonNullElse(buf.readNbt(), new CompoundTag()),
            buf.readInt()
        )
    );

    @NotNull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final CompoundTag tag;
    private final int entityId;

    /**
     * Decodes the same layout as STREAM_CODEC, with the same fallback from a null tag to an empty
     * one.
     */
    public SyncSoulCapabilityPacket(FriendlyByteBuf buffer) {
        this.tag = Objects.requireNonNullElse(buffer.readNbt(), new CompoundTag());
        this.entityId = buffer.readInt();
    }

    public SyncSoulCapabilityPacket(CompoundTag tag, int entityId) {
        this.tag = tag;
        this.entityId = entityId;
    }

    /**
     * Serializes the soul data when the packet is built, so the packet holds that snapshot rather
     * than the live object.
     */
    public SyncSoulCapabilityPacket(ISoulData soulData, HolderLookup.Provider registryAccess, int entityId) {
        this(soulData.serializeNBT(registryAccess), entityId);
    }

    /**
     * Writes the same layout as STREAM_CODEC's encoder, tag first and then the int.
     */
    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeNbt(this.tag);
        buffer.writeInt(this.entityId);
    }

    public void handle(final IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientAccess.updatePlayerCapability(this.entityId, this.tag);
        });
    }
}
