/*
 * Sends one entity's active race cosmetics from the server to a client as an NBT compound. The
 * decoded record goes to RaceCosmeticsClient.handle on the client's main thread. The codec writes
 * the entity id as a VarInt followed by the tag.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client snapshot of an entity's active race cosmetics.
 * A missing tag is read as an empty one.
 */
public record RaceCosmeticSyncPayload(int entityId, CompoundTag active) implements CustomPacketPayload {

    public static final Type<RaceCosmeticSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "race_cosmetic_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RaceCosmeticSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeNbt(p.active);
                    },
                    buf -> {
                        // The id is read first because the writer puts it first.
                        int id = buf.readVarInt();
                        // readNbt can yield null; replacing null with a fresh compound means the
                        // handler always gets a non-null tag from this decoder.
                        CompoundTag tag = buf.readNbt();
                        return new RaceCosmeticSyncPayload(id, tag == null ? new CompoundTag() : tag);
                    });

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> RaceCosmeticsClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
