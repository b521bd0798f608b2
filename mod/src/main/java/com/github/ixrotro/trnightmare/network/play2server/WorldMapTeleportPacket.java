/*
 * Asks the server to teleport the sender to a block column chosen on the World Map. x and z cross
 * as two varints, and the handler, queued onto the main thread, passes them to
 * WorldMapService.teleport for a server player.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap.WorldMapService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Client → server: a World Map teleport request to the given block column. */
public record WorldMapTeleportPacket(int x, int z) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WorldMapTeleportPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "world_map_teleport"));

    /**
     * x is written before z and read in the same order. Negative coordinates, common west or north
     * of the origin, take five bytes each.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldMapTeleportPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.x); buf.writeVarInt(p.z); },
            buf -> new WorldMapTeleportPacket(buf.readVarInt(), buf.readVarInt()));

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            // Only x and z are sent, so height is not part of the request.
            if (p instanceof ServerPlayer sp) WorldMapService.teleport(sp, x, z);
        });
    }
}
