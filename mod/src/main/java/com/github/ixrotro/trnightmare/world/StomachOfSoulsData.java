/*
 * Keeps an overworld-wide saved list of entries, each recording an owner, an eater, memory and
 * hoarded flags, a creation time and an NBT snapshot. Entries are immutable records looked up by
 * id, so a change builds a new record (for example with withHoarded) and passes it to replace.
 * add, remove and replace mark the data dirty when they change the list. entries() hands out an
 * unmodifiable copy.
 */
package com.github.ixrotro.trnightmare.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class StomachOfSoulsData extends SavedData {
    public static final String FILE_ID = "trnightmare_stomach_of_souls";

    /**
     * Kept in insertion order; add does not check ids, so find and replace act on the first match
     * while remove drops every match.
     */
    private final List<Entry> entries = new ArrayList<>();

    public static StomachOfSoulsData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new Factory<>(StomachOfSoulsData::new, StomachOfSoulsData::load),
            FILE_ID
        );
    }

    /**
     * A missing or mistyped entries key loads as an empty list.
     */
    public static StomachOfSoulsData load(CompoundTag tag, HolderLookup.Provider provider) {
        StomachOfSoulsData data = new StomachOfSoulsData();
        ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            data.entries.add(Entry.fromTag(list.getCompound(i)));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Entry entry : this.entries) {
            list.add(entry.toTag());
        }
        tag.put("entries", list);
        return tag;
    }

    public List<Entry> entries() {
        return List.copyOf(this.entries);
    }

    @Nullable
    public Entry find(UUID entryId) {
        for (Entry entry : this.entries) {
            if (entry.id().equals(entryId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Counts hoarded and unhoarded entries alike; with three entries by one eater, one of them
     * hoarded, this gives 3 and countHoardedBy gives 1.
     */
    public int countEatenBy(UUID eater) {
        int count = 0;
        for (Entry entry : this.entries) {
            if (entry.eater().equals(eater)) {
                count++;
            }
        }
        return count;
    }

    public int countHoardedBy(UUID eater) {
        int count = 0;
        for (Entry entry : this.entries) {
            if (entry.eater().equals(eater) && entry.hoarded()) {
                count++;
            }
        }
        return count;
    }

    public void add(Entry entry) {
        this.entries.add(entry);
        this.setDirty();
    }

    /**
     * The data is marked dirty only when at least one entry was actually removed.
     */
    public boolean remove(UUID entryId) {
        boolean removed = this.entries.removeIf(entry -> entry.id().equals(entryId));
        if (removed) {
            this.setDirty();
        }
        return removed;
    }

    /**
     * An id that is not present leaves the list unchanged and is not added.
     */
    public void replace(Entry updated) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).id().equals(updated.id())) {
                this.entries.set(i, updated);
                this.setDirty();
                return;
            }
        }
    }

    public record Entry(
        UUID id,
        UUID owner,
        String ownerName,
        UUID eater,
        String eaterName,
        boolean memory,
        boolean hoarded,
        long createdAt,
        CompoundTag snapshot
    ) {
        /**
         * The eater can always reach the entry; anyone else only while it is not hoarded.
         */
        public boolean accessibleBy(UUID user) {
            return this.eater.equals(user) || !this.hoarded;
        }

        public Entry withHoarded(boolean value) {
            return new Entry(this.id, this.owner, this.ownerName, this.eater, this.eaterName, this.memory, value, this.createdAt, this.snapshot);
        }

        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", this.id);
            tag.putUUID("owner", this.owner);
            tag.putString("ownerName", this.ownerName);
            tag.putUUID("eater", this.eater);
            tag.putString("eaterName", this.eaterName);
            tag.putBoolean("memory", this.memory);
            tag.putBoolean("hoarded", this.hoarded);
            tag.putLong("createdAt", this.createdAt);
            // The snapshot is put into the tag as is, without a copy.
            tag.put("snapshot", this.snapshot);
            return tag;
        }

        /**
         * Missing string, boolean and long keys fall back to empty, false and 0 through the
         * CompoundTag getters.
         */
        private static Entry fromTag(CompoundTag tag) {
            return new Entry(
                tag.getUUID("id"),
                tag.getUUID("owner"),
                tag.getString("ownerName"),
                tag.getUUID("eater"),
                tag.getString("eaterName"),
                tag.getBoolean("memory"),
                tag.getBoolean("hoarded"),
                tag.getLong("createdAt"),
                tag.getCompound("snapshot")
            );
        }
    }
}
