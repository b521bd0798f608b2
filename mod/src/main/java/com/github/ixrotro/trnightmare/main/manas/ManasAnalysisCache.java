/*
 * Server-wide cache, stored in the overworld's saved data, of compound payloads indexed by Manas
 * UUID, skill id and mode. put writes a copy under the composite string key skillId#mode inside a
 * per-Manas "skills" compound and marks the data dirty. get rebuilds the same key and returns a
 * copy. pendingFor lists a Manas's keys by parsing them back into id and mode. save and load turn
 * the map into an "entries" list of {manas, data} rows and rebuild it from that list.
 */
package com.github.ixrotro.trnightmare.main.manas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Overworld-level saved data that caches per-Manas, per-skill structured payloads.
 *
 * Lookups are per Manas UUID + skill id + mode; entries are stored under the key
 * {@code skillId#mode}.
 */
public class ManasAnalysisCache extends SavedData {
    public static final String DATA_ID = "trnightmare_manas_analysis_cache";

    /**
     * The factory builds an empty cache for a new world and otherwise uses load on the stored tag.
     */
    public static final Factory<ManasAnalysisCache> FACTORY =
            new Factory<>(ManasAnalysisCache::new, ManasAnalysisCache::load, DataFixTypes.LEVEL);

    /** One cached skill entry, identified by skill id and mode. */
    public record PendingEntry(ResourceLocation skillId, int mode) {}

    // manas uuid -> root tag whose "skills" compound maps skillId#mode -> payload
    private final Map<UUID, CompoundTag> byManas = new HashMap<>();

    public static ManasAnalysisCache get(MinecraftServer server) {
        // Because the overworld is always used, callers in any dimension share the same instance.
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    public void put(UUID manasId, ResourceLocation skillId, int mode, CompoundTag payload) {
        CompoundTag root = this.byManas.computeIfAbsent(manasId, id -> new CompoundTag());
        CompoundTag skills = ensureCompound(root, "skills");
        String key = skillId.toString() + "#" + mode;
        // Copying means later edits to the caller's payload do not reach the cache. A second put
        // with the same skill and mode replaces the earlier payload.
        skills.put(key, payload.copy());
        root.put("skills", skills);
        // Without setDirty the new entry would not be written on the next save.
        this.setDirty();
    }

    /**
     * Every cached entry for this Manas whose key parses as {@code skillId#mode};
     * malformed keys are skipped.
     */
    public List<PendingEntry> pendingFor(UUID manasId) {
        List<PendingEntry> out = new ArrayList<>();
        CompoundTag root = this.byManas.get(manasId);
        if (root == null || !root.contains("skills", Tag.TAG_COMPOUND)) {
            return out;
        }
        CompoundTag skills = root.getCompound("skills");
        for (String key : skills.getAllKeys()) {
            // The last '#' separates the mode, so "ns:skill#3" splits into "ns:skill" and "3".
            // Keys such as "#3" (empty id) or "ns:skill#" (empty mode) are skipped by the check
            // below.
            int hash = key.lastIndexOf('#');
            if (hash <= 0 || hash >= key.length() - 1) {
                continue;
            }
            // An id that ResourceLocation rejects or a mode that is not an integer, such as
            // "ns:skill#x", drops only that key. The rest of the list is still built.
            try {
                ResourceLocation skillId = ResourceLocation.parse(key.substring(0, hash));
                int mode = Integer.parseInt(key.substring(hash + 1));
                out.add(new PendingEntry(skillId, mode));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    @Nullable
    public CompoundTag get(UUID manasId, ResourceLocation skillId, int mode) {
        CompoundTag root = this.byManas.get(manasId);
        if (root == null || !root.contains("skills", Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag skills = root.getCompound("skills");
        String key = skillId.toString() + "#" + mode;
        // The result is null when the Manas is unknown, has no skills compound, or has no compound
        // stored under this exact id and mode.
        return skills.contains(key, Tag.TAG_COMPOUND) ? skills.getCompound(key).copy() : null;
    }

    /**
     * Returns the existing child compound, or else creates one, attaches it to root and returns
     * it, so the caller's edits land inside root.
     */
    private CompoundTag ensureCompound(CompoundTag root, String key) {
        if (!root.contains(key, Tag.TAG_COMPOUND)) {
            CompoundTag child = new CompoundTag();
            root.put(key, child);
            return child;
        }
        return root.getCompound(key);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CompoundTag> e : this.byManas.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("manas", e.getKey());
            row.put("data", e.getValue().copy());
            list.add(row);
        }
        tag.put("entries", list);
        return tag;
    }

    public static ManasAnalysisCache load(CompoundTag tag, HolderLookup.Provider registries) {
        ManasAnalysisCache data = new ManasAnalysisCache();
        // Rows missing a UUID or a data compound are dropped. If two rows share a Manas UUID, the
        // later row replaces the earlier one.
        ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            if (row.hasUUID("manas") && row.contains("data", Tag.TAG_COMPOUND)) {
                data.byManas.put(row.getUUID("manas"), row.getCompound("data").copy());
            }
        }
        return data;
    }
}
