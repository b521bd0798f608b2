/*
 * Passes the client's organ choice for a Snatch skill to the server. The codec writes the skill
 * id, then the entity id and the organ index as VarInts, and reads them back in the same order. On
 * the server thread, handle passes all three to SnatchHunts.chooseOrgan unchanged and does no
 * checking of its own.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.SnatchHunts;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client picks an {@code organ} of the entity {@code entityId} for the Snatch skill {@code skillId}.
 */
public record SnatchOrganSelectPacket(ResourceLocation skillId, int entityId, int organ)
        implements CustomPacketPayload {

    public static final Type<SnatchOrganSelectPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "snatch_organ_select"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SnatchOrganSelectPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeResourceLocation(p.skillId);
                        buf.writeVarInt(p.entityId);
                        // A VarInt encodes values from 0 to 127 in one byte; negative values still
                        // encode but take five bytes.
                        buf.writeVarInt(p.organ);
                    },
                    buf -> new SnatchOrganSelectPacket(buf.readResourceLocation(), buf.readVarInt(), buf.readVarInt())
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Only the player type is checked here. An entity id that no longer exists or an
            // out-of-range organ reaches chooseOrgan as sent.
            SnatchHunts.chooseOrgan(player, skillId, entityId, organ);
        });
    }
}
