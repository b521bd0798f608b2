/*
 * Scans a square of chunks around a player, sorts each claimed chunk by whether the player's
 * nation or another nation holds it, and sends both sets to that player's client in one packet.
 * The player must belong to a nation; otherwise, or when the square holds no claims, only an
 * action-bar message is sent.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.network.play2client.NationBorderPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * "See borders" panel: sends the player every claimed chunk within {@link #RADIUS}
 * of them, split into their own nation's chunks and those of every other nation.
 */
public final class NationBorders {

    /** Radius, in chunks, of the area around the player that is sent. */
    public static final int RADIUS = 10;

    private NationBorders() {}

    /** Builds the panel for {@code player} and sends it. */
    public static void show(ServerPlayer player) {
        MinecraftServer server = player.getServer();

        NationWorldData data = NationService.data(server);
        Nation nation = data.nationOf(player.getUUID());
        if (nation == null) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.nation.msg.no_nation").withStyle(ChatFormatting.RED),
                    true);
            return;
        }

        ResourceKey<Level> dimension = player.level().dimension();
        ChunkPos center = player.chunkPosition();
        List<Long> own = new ArrayList<>();
        List<Long> other = new ArrayList<>();

        // The square is 2 * RADIUS + 1 chunks wide, so RADIUS 10 checks 21 by 21 = 441 chunks,
        // centred on the player's current chunk.
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                // Chunks are keyed by the packed long from ChunkPos.asLong, the same form used for
                // the lookup and sent in the packet.
                long chunk = ChunkPos.asLong(center.x + dx, center.z + dz);
                Nation owner = data.nationAt(dimension, chunk);
                // Compared by identity, so a chunk counts as the player's own only if nationAt
                // returns the same Nation object as nationOf; a null owner means unclaimed, and
                // such chunks go into neither list.
                if (owner == nation) {
                    own.add(chunk);
                } else if (owner != null) {
                    other.add(chunk);
                }
            }
        }

        if (own.isEmpty() && other.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.nation.msg.no_borders_nearby")
                            .withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }

        PacketDistributor.sendToPlayer(player,
                new NationBorderPacket(toArray(own), toArray(other)));
    }

    /**
     * Unboxes the list into a primitive array in the same order, since the packet constructor
     * takes long arrays.
     */
    private static long[] toArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
