package com.github.ixrotro.trnightmare.friendship;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Reads and writes per-entity affection/dislike/loyalty scores into the player's
 * NBT persistent data, under a dedicated root key.
 *
 * Storage layout inside player.getPersistentData():
 * <pre>
 * trnightmare_friendship_data: {
 *   "<entity-uuid>": { friendship: int, dislike: int, loyalty: int },
 *   ...
 * }
 * </pre>
 */
public final class FriendshipData {

    private static final String ROOT_KEY      = "trnightmare_friendship_data";
    private static final String FRIENDSHIP_KEY = "friendship";
    private static final String DISLIKE_KEY    = "dislike";
    private static final String LOYALTY_KEY    = "loyalty";

    private FriendshipData() {}

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    public static int getFriendship(Player player, UUID entityId) {
        // A missing entry or key reads as 0.
        return readEntry(player, entityId).getInt(FRIENDSHIP_KEY);
    }

    public static int getDislike(Player player, UUID entityId) {
        return readEntry(player, entityId).getInt(DISLIKE_KEY);
    }

    public static int getLoyalty(Player player, UUID entityId) {
        return readEntry(player, entityId).getInt(LOYALTY_KEY);
    }

    public static void addFriendship(Player player, UUID entityId, int delta, int max) {
        CompoundTag entry = getOrCreateEntry(player, entityId);
        // Results below zero are stored as 0. A sum that overflows int wraps negative and is also
        // stored as 0.
        entry.putInt(FRIENDSHIP_KEY, Mth.clamp(entry.getInt(FRIENDSHIP_KEY) + delta, 0, max));
    }

    public static void addDislike(Player player, UUID entityId, int delta, int max) {
        CompoundTag entry = getOrCreateEntry(player, entityId);
        entry.putInt(DISLIKE_KEY, Mth.clamp(entry.getInt(DISLIKE_KEY) + delta, 0, max));
    }

    public static void addLoyalty(Player player, UUID entityId, int delta, int max) {
        CompoundTag entry = getOrCreateEntry(player, entityId);
        entry.putInt(LOYALTY_KEY, Mth.clamp(entry.getInt(LOYALTY_KEY) + delta, 0, max));
    }

    public static void setFriendship(Player player, UUID entityId, int value, int max) {
        // A negative value is stored as 0.
        getOrCreateEntry(player, entityId).putInt(FRIENDSHIP_KEY, Mth.clamp(value, 0, max));
    }

    public static void setDislike(Player player, UUID entityId, int value, int max) {
        getOrCreateEntry(player, entityId).putInt(DISLIKE_KEY, Mth.clamp(value, 0, max));
    }

    public static void setLoyalty(Player player, UUID entityId, int value, int max) {
        getOrCreateEntry(player, entityId).putInt(LOYALTY_KEY, Mth.clamp(value, 0, max));
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    /** Returns the entry for this entity, or a fresh empty CompoundTag if absent. */
    private static CompoundTag readEntry(Player player, UUID entityId) {
        // Read-only path that never creates the root or the entry in player data.
        CompoundTag root = player.getPersistentData().getCompound(ROOT_KEY);
        String key = entityId.toString();
        // A fresh tag here is detached, so writes to it are not saved.
        return root.contains(key) ? root.getCompound(key) : new CompoundTag();
    }

    /**
     * Returns (and creates if absent) the live entry for this entity inside the
     * root CompoundTag stored directly in player.getPersistentData().
     *
     * Note: the root is written back because getCompound() returns a new,
     * detached tag when the key doesn't exist.
     */
    private static CompoundTag getOrCreateEntry(Player player, UUID entityId) {
        CompoundTag root = player.getPersistentData().getCompound(ROOT_KEY);
        String key = entityId.toString();
        if (!root.contains(key)) {
            // The empty entry is created first, so the entry returned below lives inside root.
            root.put(key, new CompoundTag());
        }
        CompoundTag entry = root.getCompound(key);
        // Write root back in case getCompound returned a detached tag
        player.getPersistentData().put(ROOT_KEY, root);
        return entry;
    }
}
