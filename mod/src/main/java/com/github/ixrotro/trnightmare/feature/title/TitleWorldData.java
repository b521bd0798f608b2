/*
 * Tracks, for each title id, the set of player UUIDs holding that title, stored on the overworld's
 * data storage so every level shares one copy. claim enforces an optional holder cap, while
 * reconcile adds a holder with no cap check. The release methods drop holders, and release and
 * releaseFromAll also prune sets left empty. Each change to the map calls setDirty, so save writes
 * a "titles" list of id plus "holders" UUID compounds, which load reads back.
 */
package com.github.ixrotro.trnightmare.feature.title;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class TitleWorldData extends SavedData {
    private static final String FILE_ID = "trnightmare_title_holders";
    private final Map<ResourceLocation, Set<UUID>> holders = new HashMap<>();

    public static TitleWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(TitleWorldData::new, TitleWorldData::load),
                FILE_ID);
    }

    private static TitleWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        TitleWorldData data = new TitleWorldData();
        ListTag titles = tag.getList("titles", Tag.TAG_COMPOUND);
        for (int i = 0; i < titles.size(); i++) {
            CompoundTag titleTag = titles.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(titleTag.getString("id"));
            // An entry whose id fails to parse is skipped, so it is gone from the file after the
            // next save.
            if (id == null) continue;
            Set<UUID> holderSet = new HashSet<>();
            ListTag holderList = titleTag.getList("holders", Tag.TAG_COMPOUND);
            for (int j = 0; j < holderList.size(); j++) {
                holderSet.add(holderList.getCompound(j).getUUID("uuid"));
            }
            data.holders.put(id, holderSet);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag titles = new ListTag();
        holders.forEach((id, holderSet) -> {
            CompoundTag titleTag = new CompoundTag();
            titleTag.putString("id", id.toString());
            ListTag holderList = new ListTag();
            holderSet.forEach(uuid -> {
                CompoundTag holderTag = new CompoundTag();
                holderTag.putUUID("uuid", uuid);
                holderList.add(holderTag);
            });
            titleTag.put("holders", holderList);
            titles.add(titleTag);
        });
        tag.put("titles", titles);
        return tag;
    }

    // A maxHolders of zero or less means the title has no holder limit.
    public boolean claim(ResourceLocation titleId, UUID playerId, int maxHolders) {
        // A refused claim still leaves this empty set in the map without marking dirty; it is
        // written as a title with no holders whenever a later change triggers a save.
        Set<UUID> titleHolders = holders.computeIfAbsent(titleId, ignored -> new HashSet<>());
        // A player who already holds the title succeeds even when it is full: with maxHolders 2
        // and holders {A, B}, A gets true and C gets false.
        if (titleHolders.contains(playerId)) {
            return true;
        }
        if (maxHolders > 0 && titleHolders.size() >= maxHolders) {
            return false;
        }
        titleHolders.add(playerId);
        setDirty();
        return true;
    }

    public void releaseAll(ResourceLocation titleId) {
        if (holders.remove(titleId) != null) {
            setDirty();
        }
    }

    public void reconcile(ResourceLocation titleId, UUID playerId) {
        // Set.add returns false for an existing holder, so repeat calls do not mark the data
        // dirty; no cap is checked, so the count can exceed the one claim enforces.
        if (holders.computeIfAbsent(titleId, ignored -> new HashSet<>()).add(playerId)) {
            setDirty();
        }
    }

    public void release(ResourceLocation titleId, UUID playerId) {
        Set<UUID> titleHolders = holders.get(titleId);
        if (titleHolders == null || !titleHolders.remove(playerId)) {
            return;
        }
        if (titleHolders.isEmpty()) {
            holders.remove(titleId);
        }
        setDirty();
    }

    public void releaseFromAll(UUID playerId) {
        // Removal goes through the iterator, so sets emptied during the walk can be dropped
        // without a ConcurrentModificationException.
        Iterator<Set<UUID>> iterator = holders.values().iterator();
        while (iterator.hasNext()) {
            Set<UUID> titleHolders = iterator.next();
            if (titleHolders != null && titleHolders.remove(playerId)) {
                if (titleHolders.isEmpty()) {
                    iterator.remove();
                }
                setDirty();
            }
        }
    }

    public int holderCount(ResourceLocation titleId) {
        // An unknown title reports zero and, unlike claim, adds no entry.
        return holders.getOrDefault(titleId, Set.of()).size();
    }
}
