/*
 * Keeps, per Manas UUID, a compound of copied analysis payloads keyed by skill id and mode, saved
 * as world data. get(server) loads or creates the single instance on the overworld's data storage.
 * put writes payloads under a "skills" compound with keys of the form id#mode, pendingFor parses
 * those keys back into records, and get with an id returns a copy of one payload. save writes one
 * row per UUID into an entries list and load rebuilds the map from it, skipping incomplete rows.
 */
package com.github.ixrotro.trnightmare.ability.manas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Per-Manas cache of analysis payloads keyed by skill id and mode. Stored on the overworld's data
 * storage.
 */
public class ManasAnalysisCache extends SavedData {

    private static final String ENTRIES = "entries";
    private static final String MANAS = "manas";
    private static final String DATA = "data";

    public static final String DATA_ID = "trnightmare_manas_analysis_cache";

    public static final Factory<ManasAnalysisCache> FACTORY =
            new Factory<>(ManasAnalysisCache::new, ManasAnalysisCache::load, DataFixTypes.LEVEL);

    /**
     * One root compound per Manas id, each holding a "skills" compound of payloads.
     */
    private final Map<UUID, CompoundTag> byManas = new HashMap<>();

    public static ManasAnalysisCache get(MinecraftServer server) {
        // Always the overworld, so the same cache is returned whichever dimension the caller is
        // in.
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    /**
     * Store a copy of the payload for {@code skillId#mode} under this Manas id, replacing any previous one.
     */
    public void put(UUID manasId, ResourceLocation skillId, int mode, CompoundTag payload) {
        CompoundTag root = byManas.computeIfAbsent(manasId, id -> new CompoundTag());
        CompoundTag skills = ensureCompound(root, "skills");
        // Example: skill id example:foo with mode 2 gives key example:foo#2.
        String key = skillId.toString() + "#" + mode;
        // Stores a copy so later edits to the caller's tag do not change the cache.
        skills.put(key, payload.copy());
        root.put("skills", skills);
        // Marks the data dirty so the next world save writes it.
        setDirty();
    }

    /**
     * A cached skill id and mode.
     */
    public record PendingEntry(ResourceLocation skillId, int mode) {}

    /**
     * All cached entries for a Manas id.
     */
    public List<PendingEntry> pendingFor(UUID manasId) {
        List<PendingEntry> list = new ArrayList<>();
        CompoundTag root = byManas.get(manasId);
        // Type 10 is the NBT compound type; a missing or wrong-typed skills entry yields an empty
        // list.
        if (root == null || !root.contains("skills", 10)) {
            return list;
        }
        CompoundTag skills = root.getCompound("skills");
        for (String key : skills.getAllKeys()) {
            // lastIndexOf splits on the final #, so a key like example:foo#-1 parses to mode -1.
            int hash = key.lastIndexOf('#');
            // Skips keys with nothing before the # (index 0, or -1 when absent) or nothing after
            // it.
            if (hash <= 0 || hash >= key.length() - 1) {
                continue;
            }
            try {
                ResourceLocation skillId = ResourceLocation.parse(key.substring(0, hash));
                int mode = Integer.parseInt(key.substring(hash + 1));
                list.add(new PendingEntry(skillId, mode));
            } catch (Exception ignored) {
                // malformed cache key
            }
        }
        return list;
    }

    /**
     * @return the cached payload for this skill, or null if none.
     */
    @Nullable
    public CompoundTag get(UUID manasId, ResourceLocation skillId, int mode) {
        CompoundTag root = byManas.get(manasId);
        if (root == null || !root.contains("skills", 10)) {
            return null;
        }
        CompoundTag skills = root.getCompound("skills");
        String key = skillId.toString() + "#" + mode;
        // Returns a copy, so callers cannot change the stored payload by editing the result.
        return skills.contains(key, 10) ? skills.getCompound(key).copy() : null;
    }

    private CompoundTag ensureCompound(CompoundTag root, String key) {
        if (!root.contains(key, 10)) {
            CompoundTag compound = new CompoundTag();
            root.put(key, compound);
            return compound;
        }
        return root.getCompound(key);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CompoundTag> e : byManas.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID(MANAS, e.getKey());
            row.put(DATA, e.getValue().copy());
            list.add(row);
        }
        tag.put(ENTRIES, list);
        return tag;
    }

    public static ManasAnalysisCache load(CompoundTag tag, HolderLookup.Provider registries) {
        ManasAnalysisCache data = new ManasAnalysisCache();
        // Type 10 keeps only compound elements; a missing entries list yields an empty cache.
        ListTag list = tag.getList(ENTRIES, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // Rows lacking a UUID or a compound payload are dropped silently.
            if (row.hasUUID(MANAS) && row.contains(DATA, 10)) {
                data.byManas.put(row.getUUID(MANAS), row.getCompound(DATA).copy());
            }
        }
        return data;
    }
}
