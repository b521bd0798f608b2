/*
 * Tracks friendship, dislike and loyalty per player and per entity UUID in the player's persistent
 * NBT, under PlayerPersisted and a fixed root key. Reads go through readEntry, which never adds an
 * entry for the entity. The add and set methods go through getOrCreateEntry and store a value
 * clamped by the caller's max. Every access first passes through root, which builds the nesting on
 * demand and moves any entries found directly under the persistent data.
 */
package com.github.ixrotro.trnightmare.feature.friendship;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Per-mob friendship storage backed by {@link Player#getPersistentData()}.
 * One CompoundTag entry per entity UUID under a single root key.
 */
public final class FriendshipData {

    private static final String ROOT_KEY = "trnightmare_friendship_data";
    private static final String FRIENDSHIP_KEY = "friendship";
    private static final String DISLIKE_KEY = "dislike";
    private static final String LOYALTY_KEY = "loyalty";

    private FriendshipData() {}

    public static int getFriendship(Player player, UUID entityId) {
        // Missing entries and missing keys read as 0.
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
        // The new value is clamped after adding, so with max 500 a stored 480 plus 50 becomes 500,
        // and 10 minus 30 becomes 0.
        entry.putInt(FRIENDSHIP_KEY, clamp(entry.getInt(FRIENDSHIP_KEY) + delta, max));
    }

    public static void addDislike(Player player, UUID entityId, int delta, int max) {
        CompoundTag entry = getOrCreateEntry(player, entityId);
        entry.putInt(DISLIKE_KEY, clamp(entry.getInt(DISLIKE_KEY) + delta, max));
    }

    public static void addLoyalty(Player player, UUID entityId, int delta, int max) {
        CompoundTag entry = getOrCreateEntry(player, entityId);
        entry.putInt(LOYALTY_KEY, clamp(entry.getInt(LOYALTY_KEY) + delta, max));
    }

    public static void setFriendship(Player player, UUID entityId, int value, int max) {
        // Ignores the previous value but applies the same clamp as the add methods.
        getOrCreateEntry(player, entityId).putInt(FRIENDSHIP_KEY, clamp(value, max));
    }

    public static void setDislike(Player player, UUID entityId, int value, int max) {
        getOrCreateEntry(player, entityId).putInt(DISLIKE_KEY, clamp(value, max));
    }

    public static void setLoyalty(Player player, UUID entityId, int value, int max) {
        getOrCreateEntry(player, entityId).putInt(LOYALTY_KEY, clamp(value, max));
    }

    private static CompoundTag readEntry(Player player, UUID entityId) {
        CompoundTag root = root(player);
        String key = entityId.toString();
        // An absent entry yields a detached empty compound, so its getters return 0 and nothing is
        // written for that entity.
        return root.contains(key) ? root.getCompound(key) : new CompoundTag();
    }

    private static CompoundTag getOrCreateEntry(Player player, UUID entityId) {
        CompoundTag root = root(player);
        String key = entityId.toString();
        if (!root.contains(key)) root.put(key, new CompoundTag());
        return root.getCompound(key);
    }

    private static CompoundTag root(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        if (!persisted.contains(ROOT_KEY)) persisted.put(ROOT_KEY, new CompoundTag());
        CompoundTag root = persisted.getCompound(ROOT_KEY);

        // Move entries stored directly under the persistent data into the persisted root.
        if (data.contains(ROOT_KEY)) {
            CompoundTag legacy = data.getCompound(ROOT_KEY);
            for (String key : legacy.getAllKeys()) {
                // Entries already in the persisted root win, since legacy keys are copied only
                // when absent. The whole legacy compound is then removed, so later calls find
                // nothing to move.
                if (!root.contains(key)) root.put(key, legacy.get(key).copy());
            }
            data.remove(ROOT_KEY);
        }
        return root;
    }

    private static int clamp(int value, int max) {
        // A max of 0 or less disables the upper cap but still floors at 0: clamp(700, 0) is 700
        // and clamp(-5, 0) is 0.
        return max > 0 ? Math.min(max, Math.max(0, value)) : Math.max(0, value);
    }
}
