/*
 * Tells clients which shape an entity should take, keyed by entity id: a type id string, a variant
 * number and an NBT tag for that entity. The codec writes the four fields in record order. handle
 * passes them unchanged to StageCrewMorphClient.applyShape on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.imitator.StageCrewMorphClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record StageCrewShapeSyncPayload(int entityId, String typeId, int variant, CompoundTag entityTag) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StageCrewShapeSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "stage_crew_shape_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StageCrewShapeSyncPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeVarInt(payload.entityId());
        // With no explicit limit, writeUtf and readUtf use the library default of 32767 characters
        // for typeId.
        buf.writeUtf(payload.typeId());
        buf.writeVarInt(payload.variant());
        // entityTag is sent as full NBT, so the payload grows with the size of the tag.
        buf.writeNbt(payload.entityTag());
    }, buf -> new StageCrewShapeSyncPayload(buf.readVarInt(), buf.readUtf(), buf.readVarInt(), buf.readNbt()));

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> StageCrewMorphClient.applyShape(entityId, typeId, variant, entityTag));
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
