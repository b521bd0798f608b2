/*
 * Sends a full list of map waypoints to the client: a count, then each waypoint's seven fields in
 * a fixed order. The reader consumes them in the same order to rebuild WorldMapWaypoints.Waypoint
 * records, then passes the packet to WorldMapClient.waypoints on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap.WorldMapWaypoints;
import com.github.ixrotro.trnightmare.client.screen.worldmap.WorldMapClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** A waypoint list sent to the client's world map. */
public record WorldMapWaypointsPacket(List<WorldMapWaypoints.Waypoint> waypoints)
        implements CustomPacketPayload {

    public static final Type<WorldMapWaypointsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "world_map_waypoints"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorldMapWaypointsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.waypoints.size());
                        for (WorldMapWaypoints.Waypoint w : p.waypoints) {
                            buf.writeVarInt(w.id());
                            buf.writeUtf(w.name());
                            buf.writeUtf(w.dimension());
                            buf.writeVarInt(w.x());
                            buf.writeVarInt(w.y());
                            buf.writeVarInt(w.z());
                            // Colour uses a fixed four-byte int rather than a VarInt, so values
                            // with the high bit set cost four bytes instead of the five a VarInt
                            // would need.
                            buf.writeInt(w.color());
                        }
                    },
                    buf -> {
                        int count = buf.readVarInt();
                        List<WorldMapWaypoints.Waypoint> list = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            // Argument order here must match both the Waypoint constructor and the
                            // write order above: id, name, dimension, x, y, z, colour. Coordinates
                            // are VarInts, so a waypoint at y = -60 spends five bytes on that
                            // field.
                            list.add(new WorldMapWaypoints.Waypoint(
                                    buf.readVarInt(), buf.readUtf(), buf.readUtf(),
                                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                                    buf.readInt()));
                        }
                        return new WorldMapWaypointsPacket(list);
                    });

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> WorldMapClient.waypoints(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
