/*
 * Persists custom titles as raw JSON strings keyed by id, kept once per server in the overworld's
 * data storage under one file id. get loads or creates the instance, load reads back the list of
 * id/json compounds that save writes, and put and remove mark it dirty so the next world save
 * writes it.
 */
package com.github.ixrotro.trnightmare.feature.title;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TitleCustomData extends SavedData {

    private static final String FILE_ID = "trnightmare_custom_titles";

    private final Map<ResourceLocation, String> titles = new LinkedHashMap<>();

    public static TitleCustomData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TitleCustomData::new, TitleCustomData::load),
                FILE_ID
        );
    }

    /**
     * Entries whose id no longer parses are dropped silently; the JSON text is kept without any
     * check.
     */
    private static TitleCustomData load(CompoundTag tag, HolderLookup.Provider provider) {
        TitleCustomData data = new TitleCustomData();
        ListTag list = tag.getList("titles", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            if (id != null) {
                data.titles.put(id, entry.getString("json"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // LinkedHashMap iteration writes titles in the order they were first put.
        titles.forEach((id, json) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", id.toString());
            entry.putString("json", json);
            list.add(entry);
        });
        tag.put("titles", list);
        return tag;
    }

    /**
     * Returns an unmodifiable copy, so changes go through put and remove and are marked dirty;
     * Map.copyOf does not keep insertion order.
     */
    public Map<ResourceLocation, String> titles() {
        return Map.copyOf(titles);
    }

    public void put(ResourceLocation id, String json) {
        titles.put(id, json);
        setDirty();
    }

    public void remove(ResourceLocation id) {
        if (titles.remove(id) != null) {
            setDirty();
        }
    }
}
