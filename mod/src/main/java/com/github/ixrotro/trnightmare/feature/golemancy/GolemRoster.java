/*
 * Keeps, per owner UUID, the set of golem UUIDs they own, stored in the overworld's saved-data
 * storage under FILE_ID. get loads the stored roster or creates an empty one, add and remove
 * change it and call setDirty only on a real change, and save writes it back out. An owner with no
 * golems is kept out of the map, so an absent owner and a count of zero mean the same.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide roster of which summoned golems each player currently owns, persisted in
 * the overworld {@link SavedData} storage so the per-owner golem count survives restarts
 * and can be read without scanning loaded entities.
 */
public final class GolemRoster extends SavedData {

    public static final String FILE_ID = "trnightmare_golem_roster";

    /**
     * Each set is a LinkedHashSet, so golems stay in the order they were added, and save writes
     * them in that order.
     */
    private final Map<UUID, Set<UUID>> owned = new HashMap<>();

    public static GolemRoster get(MinecraftServer server) {
        // computeIfAbsent calls load when the file exists and the no-argument constructor when it
        // does not.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(GolemRoster::new, GolemRoster::load), FILE_ID);
    }

    public static GolemRoster load(CompoundTag tag, HolderLookup.Provider provider) {
        GolemRoster roster = new GolemRoster();
        ListTag owners = tag.getList("Owners", Tag.TAG_COMPOUND);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag entry = owners.getCompound(i);
            // An entry with no Owner UUID is skipped rather than failing the whole load.
            if (!entry.hasUUID("Owner")) {
                continue;
            }
            Set<UUID> set = new LinkedHashSet<>();
            // Golem UUIDs are stored as int-array tags, which matches what NbtUtils.createUUID
            // writes in save.
            ListTag list = entry.getList("Golems", Tag.TAG_INT_ARRAY);
            for (Tag raw : list) {
                set.add(NbtUtils.loadUUID(raw));
            }
            if (!set.isEmpty()) {
                roster.owned.put(entry.getUUID("Owner"), set);
            }
        }
        return roster;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> entry : owned.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            CompoundTag owner = new CompoundTag();
            owner.putUUID("Owner", entry.getKey());
            ListTag list = new ListTag();
            for (UUID id : entry.getValue()) {
                list.add(NbtUtils.createUUID(id));
            }
            owner.put("Golems", list);
            owners.add(owner);
        }
        tag.put("Owners", owners);
        return tag;
    }

    public int count(UUID owner) {
        Set<UUID> set = owned.get(owner);
        return set == null ? 0 : set.size();
    }

    public Set<UUID> golems(UUID owner) {
        Set<UUID> set = owned.get(owner);
        // Callers get an immutable copy, so they cannot change the roster without add or remove
        // marking it dirty.
        return set == null ? Set.of() : Set.copyOf(set);
    }

    public boolean contains(UUID owner, UUID golem) {
        Set<UUID> set = owned.get(owner);
        return set != null && set.contains(golem);
    }

    public void add(UUID owner, UUID golem) {
        // A duplicate add returns false, so setDirty is not called and nothing new needs saving.
        if (owned.computeIfAbsent(owner, k -> new LinkedHashSet<>()).add(golem)) {
            setDirty();
        }
    }

    public void remove(UUID owner, UUID golem) {
        Set<UUID> set = owned.get(owner);
        if (set != null && set.remove(golem)) {
            // Dropping the owner once their last golem is removed keeps the no-empty-set rule.
            if (set.isEmpty()) {
                owned.remove(owner);
            }
            setDirty();
        }
    }
}
