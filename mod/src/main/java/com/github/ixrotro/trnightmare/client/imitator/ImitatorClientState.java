package com.github.ixrotro.trnightmare.client.imitator;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Client copy of each player's imitator identity, filled by ImitatorIdentitySyncPayload: while a player
 * imitates someone, its name and display name are shown as the imitated one's.
 */
public final class ImitatorClientState {
    /** One player's identity; empty strings mean "not set". */
    public record Entry(boolean active, String spoofName, @Nullable UUID spoofUuid, String displayJson,
                        String existenceName, boolean hideFromTab) {
    }

    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();

    private ImitatorClientState() {}

    public static void apply(UUID playerId, boolean active, String spoofName, @Nullable UUID spoofUuid, String displayJson,
                             String existenceName, boolean hideFromTab) {
        if (!active) {
            ENTRIES.remove(playerId);
            return;
        }
        ENTRIES.put(playerId, new Entry(true, spoofName == null ? "" : spoofName, spoofUuid,
                displayJson == null ? "" : displayJson, existenceName == null ? "" : existenceName, hideFromTab));
    }

    public static @Nullable Entry get(UUID playerId) {
        return ENTRIES.get(playerId);
    }

    /** The imitated name, or {@code original} when there is none. */
    public static Component spoofedName(UUID playerId, Component original, HolderLookup.Provider registries) {
        Entry entry = ENTRIES.get(playerId);
        return entry == null || !entry.active() || entry.spoofName().isEmpty() ? original : Component.literal(entry.spoofName());
    }

    /** The imitated display name (its json form when sent), else the imitated name, else {@code original}. */
    public static Component spoofedDisplay(UUID playerId, Component original, HolderLookup.Provider registries) {
        Entry entry = ENTRIES.get(playerId);
        if (entry == null || !entry.active()) return original;
        if (!entry.displayJson().isEmpty()) {
            try {
                Component parsed = Component.Serializer.fromJson(entry.displayJson(), registries);
                if (parsed != null) return parsed;
            } catch (RuntimeException ignored) {
                // A malformed json falls back to the plain name.
            }
        }
        return spoofedName(playerId, original, registries);
    }
}
