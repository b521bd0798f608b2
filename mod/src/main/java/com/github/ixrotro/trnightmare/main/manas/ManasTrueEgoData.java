/*
 * Server-wide record, stored in the overworld's saved data, that ties each Manas UUID to a host
 * UUID and an imprinted skill id. setImprint and clear change the map and mark the data dirty. get
 * and matches only read it. save writes an "entries" list of {manas, host, skill} rows, and load
 * rebuilds the map from that list, skipping rows it cannot read.
 */
package com.github.ixrotro.trnightmare.main.manas;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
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

/** trnightmare_manas_true_ego — binds a specific Manas to its host and imprinted skill. */
public class ManasTrueEgoData extends SavedData {
    public static final String DATA_ID = "trnightmare_manas_true_ego";

    /**
     * New worlds start with an empty map, and existing ones are read through load.
     */
    public static final Factory<ManasTrueEgoData> FACTORY =
            new Factory<>(ManasTrueEgoData::new, ManasTrueEgoData::load, DataFixTypes.LEVEL);

    public record Entry(UUID hostUuid, ResourceLocation imprintSkillId) {}

    /**
     * Each Manas has at most one entry, so binding it again replaces its host and skill.
     */
    private final Map<UUID, Entry> byManas = new HashMap<>();

    /**
     * The overworld instance is used no matter which dimension the caller is in.
     */
    public static ManasTrueEgoData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    public void setImprint(UUID manasId, UUID hostId, ResourceLocation imprintSkill) {
        this.byManas.put(manasId, new Entry(hostId, imprintSkill));
        this.setDirty();
    }

    public void clear(UUID manasId) {
        // The data is marked dirty only when something was actually removed, so clearing an
        // unknown Manas does not cause a save.
        if (this.byManas.remove(manasId) != null) {
            this.setDirty();
        }
    }

    @Nullable
    public Entry get(UUID manasId) {
        return this.byManas.get(manasId);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Entry> e : this.byManas.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("manas", e.getKey());
            row.putUUID("host", e.getValue().hostUuid());
            // The skill id is written as its string form and parsed back into a ResourceLocation
            // in load.
            row.putString("skill", e.getValue().imprintSkillId().toString());
            list.add(row);
        }
        tag.put("entries", list);
        return tag;
    }

    public static ManasTrueEgoData load(CompoundTag tag, HolderLookup.Provider registries) {
        ManasTrueEgoData data = new ManasTrueEgoData();
        ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // A row needs all three fields. Any row that lacks one is dropped without affecting
            // the others.
            if (!row.hasUUID("manas") || !row.hasUUID("host") || !row.contains("skill")) {
                continue;
            }
            try {
                UUID manas = row.getUUID("manas");
                UUID host = row.getUUID("host");
                // If the stored string fails to parse, the exception is swallowed and only that
                // row is lost. When rows repeat a Manas UUID, the last one wins.
                ResourceLocation skill = ResourceLocation.parse(row.getString("skill"));
                data.byManas.put(manas, new Entry(host, skill));
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    public boolean matches(UUID manasId, UUID hostId, ResourceLocation skillId) {
        Entry e = this.byManas.get(manasId);
        // Both host and skill must match the stored entry. With no entry for the Manas the result
        // is false, and Objects.equals lets a null hostId be compared without throwing.
        return e != null && Objects.equals(e.hostUuid(), hostId) && e.imprintSkillId().equals(skillId);
    }
}
