package com.github.ixrotro.trnightmare.feature.nation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Bed reservations of nation workers, keyed by bed and stored in the overworld's
 * saved data.
 */
public final class NationBeds extends SavedData {

    private static final String NAME = "trnightmare_nation_beds";

    /** Bed key → worker. A worker has at most one bed. */
    private final Map<String, UUID> reserved = new HashMap<>();

    /**
     * Always the overworld's storage, whatever dimension the beds are in; an empty instance is
     * created and registered on first use.
     */
    public static NationBeds get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(NationBeds::new, NationBeds::load, null), NAME);
    }

    public @Nullable UUID holder(String bed) {
        return reserved.get(bed);
    }

    /** The bed a worker claimed, or null if they have none. */
    public @Nullable String bedOf(UUID worker) {
        // Linear scan over every reservation; the map is keyed by bed, not worker.
        for (Map.Entry<String, UUID> e : reserved.entrySet()) {
            if (e.getValue().equals(worker)) return e.getKey();
        }
        return null;
    }

    public void reserve(String bed, UUID worker) {
        // Removing through the values view drops the worker's previous bed from the map. Any other
        // worker already holding this bed is overwritten by the put.
        reserved.values().removeIf(worker::equals); // one bed per worker
        reserved.put(bed, worker);
        setDirty();
    }

    /** Release a bed, returning who held it, or null if it was free. */
    public @Nullable UUID release(String bed) {
        UUID was = reserved.remove(bed);
        // Only a real removal marks the data dirty.
        if (was != null) setDirty();
        return was;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<String, UUID> e : reserved.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putString("Bed", e.getKey());
            c.putUUID("Worker", e.getValue());
            list.add(c);
        }
        tag.put("Beds", list);
        return tag;
    }

    private static NationBeds load(CompoundTag tag, HolderLookup.Provider registries) {
        NationBeds d = new NationBeds();
        for (Tag t : tag.getList("Beds", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Entries without a worker UUID are dropped on load.
            if (c.hasUUID("Worker")) {
                d.reserved.put(c.getString("Bed"), c.getUUID("Worker"));
            }
        }
        return d;
    }
}
