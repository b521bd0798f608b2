/*
 * Stores, for each dimension, a map from packed chunk position to a game time. It lives in the
 * overworld's data storage, so one instance serves every dimension. get creates the instance or
 * loads it through load. save flattens the nested maps into a list of dim/chunk/time compounds,
 * and load rebuilds the maps from that list. add and remove mark the data dirty so the storage
 * writes it out, while time only reads.
 */
package com.github.ixrotro.trnightmare.compat.ftbchunks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Ledger of mirrored FTB chunks.
 *
 * <p>Keyed by dimension then packed chunk pos, valued with a game time.
 * Stored on the overworld data storage.
 */
public final class FtbMirrorData extends SavedData {

    /**
     * Name of the saved-data entry in the overworld storage; if it changes, get starts from an
     * empty ledger instead of reading the entries saved under the old name.
     */
    public static final String FILE_ID = "trnightmare_ftb_mirror";

    /** dimension then packed chunk → game time. */
    private final Map<ResourceKey<Level>, Map<Long, Long>> mirrored = new HashMap<>();

    /**
     * Returns the instance already held by the storage, or loads it from disk through load, or
     * builds an empty one. It is always bound to the overworld, whichever dimension the caller is
     * dealing with.
     */
    public static FtbMirrorData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(FtbMirrorData::new, FtbMirrorData::load), FILE_ID);
    }

    public static FtbMirrorData load(CompoundTag tag, HolderLookup.Provider provider) {
        FtbMirrorData data = new FtbMirrorData();
        // A missing "chunks" key yields an empty list, so an absent or fresh tag loads as an empty
        // ledger.
        ListTag list = tag.getList("chunks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("dim"));
            // An entry whose dim string does not parse as a resource location is skipped rather
            // than failing the whole load.
            if (id == null) continue;
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, id);
            // If the list holds the same dim/chunk pair twice, the time read last wins.
            data.mirrored.computeIfAbsent(dim, d -> new HashMap<>())
                    .put(entry.getLong("chunk"), entry.getLong("time"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // An empty per-dimension map would write no entries; remove also deletes such maps from
        // the outer map.
        for (var dim : mirrored.entrySet()) {
            for (var chunk : dim.getValue().entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("dim", dim.getKey().location().toString());
                entry.putLong("chunk", chunk.getKey());
                entry.putLong("time", chunk.getValue());
                list.add(entry);
            }
        }
        tag.put("chunks", list);
        return tag;
    }

    /** Stored game time of a mirrored chunk, or {@code null} if not mirrored. */
    @Nullable
    public Long time(ResourceKey<Level> dim, long chunk) {
        Map<Long, Long> map = mirrored.get(dim);
        return map == null ? null : map.get(chunk);
    }

    public void add(ResourceKey<Level> dim, long chunk, long time) {
        mirrored.computeIfAbsent(dim, d -> new HashMap<>()).put(chunk, time);
        setDirty();
    }

    /** Forgets a chunk; returns the time it held, or {@code null} if absent. */
    @Nullable
    public Long remove(ResourceKey<Level> dim, long chunk) {
        Map<Long, Long> map = mirrored.get(dim);
        Long time = map == null ? null : map.remove(chunk);
        // Drops the dimension once its last chunk is gone, so the outer map never keeps an empty
        // inner map after a removal.
        if (map != null && map.isEmpty()) mirrored.remove(dim);
        // Only an actual removal marks the data dirty, so removing an absent chunk does not cause
        // a save.
        if (time != null) setDirty();
        return time;
    }
}
