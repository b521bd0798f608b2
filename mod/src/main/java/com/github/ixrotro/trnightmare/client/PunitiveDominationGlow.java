package com.github.ixrotro.trnightmare.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side store of Punitive Domination glow colors, kept per viewing
 * player and looked up through {@link #getColor}.
 */
public final class PunitiveDominationGlow {

    /** Mind Control's color -- light blue. */
    public static final int COLOR_MIND = 0x4080FF;

    /** Fear's color -- red. */
    public static final int COLOR_FEAR = 0xFF4040;

    /** True allies' color -- green. */
    public static final int COLOR_ALLY = 0x55FF55;

    // Viewer player UUID -> (target entity UUID -> color).
    private static final Map<UUID, Map<UUID, Integer>> BY_VIEWER = new ConcurrentHashMap<>();

    private PunitiveDominationGlow() {
    }

    /** Replaces {@code viewer}'s glow set with {@code entityColors}; a null or empty map clears it. */
    public static void setGlows(Player viewer, Map<UUID, Integer> entityColors) {
        // A null or empty map removes the viewer's entry, so getColor treats it the same as never
        // having set glows.
        if (entityColors == null || entityColors.isEmpty()) {
            BY_VIEWER.remove(viewer.getUUID());
        } else {
            // The caller's map is stored as is, not copied, and every later getColor call reads
            // from it.
            BY_VIEWER.put(viewer.getUUID(), entityColors);
        }
    }

    /**
     * Has the same effect as setGlows with an empty map.
     */
    public static void clear(Player viewer) {
        BY_VIEWER.remove(viewer.getUUID());
    }

    /** {@code viewer}'s glow color for {@code entity}, or -1 for no glow. */
    public static int getColor(Player viewer, Entity entity) {
        Map<UUID, Integer> glows = BY_VIEWER.get(viewer.getUUID());
        // -1 means no glow. It cannot clash with the 24-bit color constants above, which are never
        // negative.
        return glows == null ? -1 : glows.getOrDefault(entity.getUUID(), -1);
    }
}
