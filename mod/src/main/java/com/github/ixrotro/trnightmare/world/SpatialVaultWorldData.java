/*
 * Persists one NBT list of compound tags under the key storage, in a saved-data file kept in the
 * overworld and shared by every level. Reads and writes go through copies, so the stored list
 * changes only through setStorageTag, which also marks the data dirty.
 */
package com.github.ixrotro.trnightmare.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SpatialVaultWorldData extends SavedData {
    public static final String FILE_ID = "trnightmare_spatial_vault";

    private ListTag storageTag = new ListTag();

    /**
     * Whatever level is passed, the data always comes from the overworld's storage, so every
     * dimension sees the same instance.
     */
    public static SpatialVaultWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new Factory<>(SpatialVaultWorldData::new, SpatialVaultWorldData::load),
            FILE_ID
        );
    }

    public static SpatialVaultWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        SpatialVaultWorldData data = new SpatialVaultWorldData();
        // getList returns an empty list when the key is missing or holds a different tag type.
        data.storageTag = tag.getList("storage", Tag.TAG_COMPOUND);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("storage", this.storageTag.copy());
        return tag;
    }

    /**
     * A copy is returned, so edits have no effect until they are passed back through
     * setStorageTag.
     */
    public ListTag getStorageTag() {
        return this.storageTag.copy();
    }

    public void setStorageTag(ListTag storageTag) {
        this.storageTag = storageTag.copy();
        this.setDirty();
    }
}
