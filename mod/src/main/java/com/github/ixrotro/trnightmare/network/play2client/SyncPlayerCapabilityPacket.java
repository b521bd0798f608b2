/*
 * Carries a player capability's NBT and the owning entity's id from server to client, where handle
 * passes both to ClientAccess.updatePlayerCapability on the game thread. STREAM_CODEC and the
 * toBytes/buffer-constructor pair encode the same layout, NBT first then the int id, so either
 * path can read what the other wrote.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.capability.INightmarePlayerCapability;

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

public class SyncPlayerCapabilityPacket implements CustomPacketPayload {
    public static final Type<SyncPlayerCapabilityPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "sync_player_capability"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPlayerCapabilityPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeNbt(p.tag);
        buf.writeInt(p.entityId);
    }, (buf) -> new SyncPlayerCapabilityPacket(Objects.requireNonNullElse(buf.readNbt(), new CompoundTag()), buf.readInt()));
    private final CompoundTag tag;
    private final int entityId;

    public SyncPlayerCapabilityPacket(FriendlyByteBuf buf) {
        this.tag = Objects.requireNonNullElse(buf.readNbt(), new CompoundTag());
        this.entityId = buf.readInt();
    }

    public SyncPlayerCapabilityPacket(CompoundTag tag, int entityId) {
        this.tag = tag;
        this.entityId = entityId;
    }

    /**
     * Serializes the capability immediately with the given registry lookup, so only the resulting
     * tag and the id are stored.
     */
    public SyncPlayerCapabilityPacket(INightmarePlayerCapability data, HolderLookup.Provider provider, int entityId) {
        this(data.serializeNBT(provider), entityId);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeNbt(this.tag);
        buf.writeInt(this.entityId);
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork defers the update to the main thread, where the client level may be
        // accessed.
        ctx.enqueueWork(() ->
                ClientAccess.updatePlayerCapability(this.entityId, this.tag)
        );
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
