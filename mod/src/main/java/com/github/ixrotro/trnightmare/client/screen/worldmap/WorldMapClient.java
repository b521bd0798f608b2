package com.github.ixrotro.trnightmare.client.screen.worldmap;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap.WorldMapWaypoints;
import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapChunksPacket;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapOpenPacket;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapWaypointsPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.MapColor;

/**
 * Client half of the world map: terrain streamed from the server accumulates here and is painted
 * into the map texture one region at a time.
 */
public final class WorldMapClient {

    /** Chunks per texture side: one 128px region carries 8×8 chunks. */
    public static final int REGION_CHUNKS = 8;
    /**
     * 8 chunks × 16 blocks gives 128 pixels per region side.
     */
    public static final int REGION_PIXELS = REGION_CHUNKS * 16;

    /** Accumulated terrain as packed map colour ids, keyed by chunk. */
    static final Map<Long, byte[]> CHUNKS = new HashMap<>();
    /** Region tiles, uploaded as their chunks arrive. */
    static final UIBuilder.TextureTiles REGIONS = new UIBuilder.TextureTiles("world_map", REGION_PIXELS);
    /** Landmarks received from the server this visit. */
    static final List<WorldMapChunksPacket.Landmark> LANDMARKS = new ArrayList<>();
    /** Waypoints of every dimension, as the server last sent them. */
    static final List<WorldMapWaypoints.Waypoint> WAYPOINTS = new ArrayList<>();
    /** The dimension the map was opened in. */
    static String dimension = "";
    /** How many chunks the server announced for this visit. */
    static int expected;

    private WorldMapClient() {
    }

    public static void open(WorldMapOpenPacket packet) {
        // Clearing first keeps the previous visit's terrain, landmarks and waypoints out of the
        // new map.
        clear();
        dimension = packet.dimension();
        expected = packet.expectedChunks();
        Minecraft.getInstance().setScreen(new WorldMapScreen());
    }

    public static void receive(WorldMapChunksPacket packet) {
        // Chunks arriving after the screen closed are dropped.
        if (!(Minecraft.getInstance().screen instanceof WorldMapScreen)) {
            return;
        }
        for (var chunk : packet.chunks()) {
            // A later packet for the same chunk replaces its colours.
            CHUNKS.put(ChunkPos.asLong(chunk.x(), chunk.z()), chunk.colours());
            // floorDiv keeps negative chunks in the right region: chunk -1 lands in region -1, not
            // 0.
            REGIONS.tile(Math.floorDiv(chunk.x(), REGION_CHUNKS), Math.floorDiv(chunk.z(), REGION_CHUNKS)).dirty = true;
        }
        LANDMARKS.addAll(packet.landmarks());
    }

    /** Paints every region a chunk landed on since the last upload, then sends it to the GPU. */
    static void upload() {
        for (var region : REGIONS.dirty()) {
            NativeImage image = region.texture.getPixels();
            if (image == null) {
                continue;
            }
            for (var cz = 0; cz < REGION_CHUNKS; ++cz) {
                for (var cx = 0; cx < REGION_CHUNKS; ++cx) {
                    var colours = CHUNKS.get(ChunkPos.asLong(
                            region.x * REGION_CHUNKS + cx, region.y * REGION_CHUNKS + cz));
                    for (var z = 0; z < 16; ++z) {
                        for (var x = 0; x < 16; ++x) {
                            // RGBA little-endian: the high byte is alpha, so colours pack ABGR here.
                            var colour = colours == null
                                    ? 0
                                    : MapColor.getColorFromPackedId(colours[z * 16 + x] & 0xFF);
                            image.setPixelRGBA(cx * 16 + x, cz * 16 + z, colour);
                        }
                    }
                }
            }
            REGIONS.upload(region);
        }
    }

    public static void waypoints(WorldMapWaypointsPacket packet) {
        // Each packet carries the full list and replaces what came before.
        WAYPOINTS.clear();
        WAYPOINTS.addAll(packet.waypoints());
        if (Minecraft.getInstance().screen instanceof WorldMapScreen screen) {
            screen.waypointsChanged();
        }
    }

    /** Waypoints in the dimension the map shows. */
    static List<WorldMapWaypoints.Waypoint> waypointsHere() {
        return WAYPOINTS.stream().filter(w -> w.dimension().equals(dimension)).toList();
    }

    static void clear() {
        REGIONS.clear();
        CHUNKS.clear();
        LANDMARKS.clear();
        // The dimension is not reset here; open() overwrites it.
        WAYPOINTS.clear();
        expected = 0;
    }

}
