/*
 * Persists, in the world save, a map from a manas UUID to the host UUID and skill id it was
 * imprinted with. Callers obtain the single instance through get(server) and change it with
 * setImprint and clear, which mark it dirty so the game writes it through save. load rebuilds it
 * from disk, and matches compares a candidate host and skill against the stored entry.
 */
package com.github.ixrotro.trnightmare.ability.manas;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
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
 * Tracks Manas true-ego skill imprints across server sessions.
 */
public class ManasTrueEgoData extends SavedData {

    public static final String DATA_ID = "trnightmare_manas_true_ego";

    /**
     * Lets the level data storage build an empty instance when no saved file exists, or read an
     * existing one through load.
     */
    public static final Factory<ManasTrueEgoData> FACTORY =
            new Factory<>(ManasTrueEgoData::new, ManasTrueEgoData::load, DataFixTypes.LEVEL);

    /**
     * Keyed by manas UUID, so each manas holds at most one imprint, and a later setImprint
     * replaces the earlier one.
     */
    private final Map<UUID, Entry> byManas = new HashMap<>();

    public record Entry(UUID hostUuid, ResourceLocation imprintSkillId) {}

    /**
     * Always uses the overworld's storage, so every dimension shares the one instance saved under
     * DATA_ID.
     */
    public static ManasTrueEgoData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    public void setImprint(UUID manasId, UUID hostId, ResourceLocation skillId) {
        byManas.put(manasId, new Entry(hostId, skillId));
        setDirty();
    }

    public void clear(UUID manasId) {
        // Marks dirty only when an entry was actually removed, so clearing an unknown id causes no
        // save.
        if (byManas.remove(manasId) != null) {
            setDirty();
        }
    }

    @Nullable
    public Entry get(UUID manasId) {
        return byManas.get(manasId);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Entry> e : byManas.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("manas", e.getKey());
            row.putUUID("host", e.getValue().hostUuid());
            row.putString("skill", e.getValue().imprintSkillId().toString());
            list.add(row);
        }
        tag.put("entries", list);
        return tag;
    }

    public static ManasTrueEgoData load(CompoundTag tag, HolderLookup.Provider registries) {
        ManasTrueEgoData data = new ManasTrueEgoData();
        // Type 10 is the NBT compound tag id, so only compound rows are read.
        ListTag list = tag.getList("entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // A row missing any of the three fields is skipped, and the rest of the load
            // continues.
            if (!row.hasUUID("manas") || !row.hasUUID("host") || !row.contains("skill")) {
                continue;
            }
            try {
                UUID manas = row.getUUID("manas");
                UUID host = row.getUUID("host");
                ResourceLocation skill = ResourceLocation.parse(row.getString("skill"));
                data.byManas.put(manas, new Entry(host, skill));
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    /**
     * True only when an entry exists and both its host and its skill equal the arguments; a
     * missing entry gives false.
     */
    public boolean matches(UUID manasId, UUID hostId, ResourceLocation skillId) {
        Entry entry = byManas.get(manasId);
        return entry != null
                && Objects.equals(entry.hostUuid(), hostId)
                && entry.imprintSkillId().equals(skillId);
    }
}
