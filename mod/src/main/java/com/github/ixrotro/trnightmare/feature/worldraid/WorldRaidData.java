/*
 * Keeps the running world-raid events, keyed by id in insertion order, together with day markers
 * for the last calamity, the last night raid, the last calamity roll and the per-key night rolls,
 * all in one SavedData entry on the overworld. get() loads or creates that shared instance, load()
 * rebuilds it from NBT and save() writes the same keys back. Only add() and remove() call
 * setDirty(); code that changes the public day fields or nightRollDays directly must mark the data
 * dirty itself, or the change is not saved.
 */
package com.github.ixrotro.trnightmare.feature.worldraid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Persisted state for the world-raid scheduler and its running events, stored on the overworld.
 */
public final class WorldRaidData extends SavedData {

    /**
     * The id under which the data is stored; a different id would make existing worlds start from
     * an empty instance.
     */
    private static final String FILE_ID = "trnightmare_world_raids";

    /** A day lying well before any real one, used when no day has been recorded. */
    public static final long NEVER = Long.MIN_VALUE / 4;

    /**
     * A LinkedHashMap keeps insertion order, so calamity() and night() return the earliest-added
     * match and save() writes events in that order.
     */
    private final Map<UUID, WorldRaidEvent> events = new LinkedHashMap<>();

    /**
     * Both start at NEVER, so a fresh world counts as having had no raid yet.
     */
    public long lastCalamityDay = NEVER;
    public long lastNightDay = NEVER;

    /** The day on which the calamity was last rolled, or {@link #NEVER}. */
    public long calamityRollDay = NEVER;

    /** The day of the last night roll, per key. */
    public final Map<String, Long> nightRollDays = new HashMap<>();

    /**
     * Always uses the overworld's storage, so every dimension shares one instance; the factory
     * builds an empty one when no saved entry exists and calls load otherwise.
     */
    public static WorldRaidData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldRaidData::new, WorldRaidData::load), FILE_ID);
    }

    public static WorldRaidData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldRaidData data = new WorldRaidData();
        // The contains checks matter because getLong yields 0 for a missing key, which would read
        // as day 0 instead of NEVER.
        data.lastCalamityDay = tag.contains("lastCalamityDay") ? tag.getLong("lastCalamityDay") : NEVER;
        data.lastNightDay = tag.contains("lastNightDay") ? tag.getLong("lastNightDay") : NEVER;
        data.calamityRollDay = tag.contains("calamityRollDay") ? tag.getLong("calamityRollDay") : NEVER;
        // getCompound gives an empty tag when the key is absent, so older saves simply load no
        // night rolls.
        CompoundTag rolls = tag.getCompound("nightRollDays");
        for (String key : rolls.getAllKeys()) data.nightRollDays.put(key, rolls.getLong(key));
        ListTag list = tag.getList("events", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Events whose load returns null are dropped; if two share an id, the later one
            // replaces the earlier.
            WorldRaidEvent event = WorldRaidEvent.load(list.getCompound(i));
            if (event != null) data.events.put(event.id, event);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putLong("lastCalamityDay", lastCalamityDay);
        tag.putLong("lastNightDay", lastNightDay);
        tag.putLong("calamityRollDay", calamityRollDay);
        CompoundTag rolls = new CompoundTag();
        for (Map.Entry<String, Long> roll : nightRollDays.entrySet()) rolls.putLong(roll.getKey(), roll.getValue());
        tag.put("nightRollDays", rolls);
        ListTag list = new ListTag();
        for (WorldRaidEvent event : events.values()) list.add(event.save());
        tag.put("events", list);
        return tag;
    }

    /**
     * Only running events count; recorded days do not make the data non-empty.
     */
    public boolean isEmpty() {
        return events.isEmpty();
    }

    public List<WorldRaidEvent> events() {
        // Returns a copy, so callers can loop over it while add() or remove() change the map.
        return new ArrayList<>(events.values());
    }

    @Nullable
    public WorldRaidEvent event(UUID id) {
        return events.get(id);
    }

    public void add(WorldRaidEvent event) {
        // An event with an id already present replaces the stored one.
        events.put(event.id, event);
        setDirty();
    }

    public void remove(WorldRaidEvent event) {
        events.remove(event.id);
        setDirty();
    }

    /**
     * The first running calamity, or {@code null}.
     */
    @Nullable
    public WorldRaidEvent calamity() {
        for (WorldRaidEvent event : events.values()) {
            if (event.kind == WorldRaidEvent.Kind.CALAMITY) return event;
        }
        return null;
    }

    /** The first running night raid in this dimension, or {@code null}. */
    @Nullable
    public WorldRaidEvent night(ResourceKey<Level> dimension) {
        for (WorldRaidEvent event : events.values()) {
            if (event.kind == WorldRaidEvent.Kind.NIGHT && event.dimension.equals(dimension)) return event;
        }
        return null;
    }
}
