/*
 * Carries a client's request to place a blueprint at a block position with a quarter-turn
 * rotation, and applies it on the server. STREAM_CODEC turns the three fields into bytes and back
 * in a fixed order, and type() hands the registered TYPE to the network layer. handle() then runs
 * on the server thread, maps the rotation number onto Minecraft's Rotation enum and passes the
 * request to NationBuilds.place, but only when the sender is a ServerPlayer.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.nation.NationBuilds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record BlueprintPlacePayload(
        String blueprintId,
        BlockPos origin,
        int rotation
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BlueprintPlacePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "trnightmare",
                            "blueprint_place"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintPlacePayload>
            STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The id is capped at 32 characters on both ends, so a longer id fails to
                        // encode, and the reader rejects one over that cap. Fields must be read
                        // back in exactly this order.
                        buf.writeUtf(pkt.blueprintId(), 32);
                        buf.writeBlockPos(pkt.origin());
                        buf.writeVarInt(pkt.rotation());
                    },
                    buf -> new BlueprintPlacePayload(
                            buf.readUtf(32),
                            buf.readBlockPos(),
                            buf.readVarInt()
                    )
            );

    @Override
    public CustomPacketPayload.@NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) { return; }
            Rotation[] rotations = Rotation.values();
            // floorMod keeps the index in 0..3 for any int, negatives included. For example,
            // rotation 5 gives 1 (CLOCKWISE_90) and -1 gives 3 (COUNTERCLOCKWISE_90), so no value
            // can index out of bounds.
            Rotation r = rotations[
                    Math.floorMod(rotation, rotations.length)
                    ];
            NationBuilds.place(player, blueprintId, origin, r);
        });
    }
}
