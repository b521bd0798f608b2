/*
 * Sends a World Map waypoint action from client to server. The codec writes the action, the id, a
 * name of up to 64 characters and then the x and z column. handle hands every field unchanged to
 * WorldMapWaypoints.handle on the main thread, and that method decides what each action does and
 * which fields it reads.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap.WorldMapWaypoints;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client → server: a World Map waypoint action ({@link WorldMapWaypoints#ADD_AT}, ADD_HERE, RENAME, REMOVE or
 * TELEPORT) with the waypoint id, a name and a block column where the action needs them.
 */
public record WorldMapWaypointPacket(int action, int id, String name, int x, int z) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WorldMapWaypointPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "world_map_waypoint"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorldMapWaypointPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.action);
                buf.writeVarInt(p.id);
                // writeUtf throws while encoding when the name exceeds 64 characters, and
                // readUtf(64) rejects longer strings on decode, so the client must trim names
                // first.
                buf.writeUtf(p.name, 64);
                buf.writeVarInt(p.x);
                // Negative coordinates still round-trip as var-ints, though each one takes five
                // bytes.
                buf.writeVarInt(p.z);
            },
            buf -> new WorldMapWaypointPacket(buf.readVarInt(), buf.readVarInt(), buf.readUtf(64), buf.readVarInt(), buf.readVarInt()));

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Runs on the main thread; any player that is not a ServerPlayer is ignored and
            // nothing is sent back.
            if (ctx.player() instanceof ServerPlayer sp) WorldMapWaypoints.handle(sp, action, id, name, x, z);
        });
    }
}
