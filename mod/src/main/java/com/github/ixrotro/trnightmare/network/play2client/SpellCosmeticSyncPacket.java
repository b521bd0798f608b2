/*
 * Syncs one entity's spell cosmetic colors to the client. The codec writes the entity id and the
 * color array, and handle passes the decoded record to SpellCosmeticsClient.handle on the main
 * client thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SpellCosmeticsClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * The server's spell cosmetic colors for one entity.
 */
public record SpellCosmeticSyncPacket(int entityId, int[] colors) implements CustomPacketPayload {

    public static final Type<SpellCosmeticSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "spell_cosmetic_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellCosmeticSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        // writeVarIntArray prefixes the element count, so an empty array decodes
                        // as an empty array. Each color is a VarInt: a color with the top bit set
                        // takes five bytes.
                        buf.writeVarIntArray(p.colors);
                    },
                    buf -> new SpellCosmeticSyncPacket(buf.readVarInt(), buf.readVarIntArray()));

    public void handle(IPayloadContext ctx) {
        // Deferred so SpellCosmeticsClient runs on the main thread, not the network thread.
        ctx.enqueueWork(
                () -> SpellCosmeticsClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
