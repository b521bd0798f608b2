/*
 * Keeps one world-wide record of whether an Akashic memory has been forged and which UUID string
 * it was given, saved with the world under FILE_ID. get always stores and loads the record through
 * the overworld, so every dimension sees the same instance. registerForge and undoForge change the
 * record and mark it dirty so it is written out. The query methods treat an empty UUID as not
 * forged.
 */
package com.github.ixrotro.trnightmare.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AkashicMemoryWorldData extends SavedData {

    public static final String FILE_ID = "trnightmare_akashic_memory";

    @SuppressWarnings("resource")
    public static AkashicMemoryWorldData get(ServerLevel level) {
        // Only the passed level's server is used, which routes every caller to the overworld's
        // data storage.
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        AkashicMemoryWorldData::new,
                        AkashicMemoryWorldData::load
                ),
                FILE_ID
        );
    }

    public static AkashicMemoryWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        AkashicMemoryWorldData data = new AkashicMemoryWorldData();
        // Missing keys read back as false and an empty string, which matches a fresh instance.
        data.forged = tag.getBoolean("forged");
        data.memoryUuid = tag.getString("memory_uuid");
        return data;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        tag.putBoolean("forged", forged);
        tag.putString("memory_uuid", memoryUuid);
        return tag;
    }

    private boolean forged;
    private String memoryUuid = "";

    public AkashicMemoryWorldData() {
    }

    public boolean canForgeMemory() {
        // Forging is refused only when the flag is set and a UUID is stored; a flag left true with
        // an empty UUID still allows it.
        return !this.forged || this.memoryUuid.isEmpty();
    }

    /**
     * setDirty makes the storage write this data at the next save; without it the change would be
     * lost on restart.
     */
    public void registerForge(String uuid) {
        this.forged = true;
        this.memoryUuid = uuid;
        setDirty();
    }

    public void undoForge() {
        this.forged = false;
        this.memoryUuid = "";
        setDirty();
    }

    public boolean isForged() {
        return this.forged && !this.memoryUuid.isEmpty();
    }

    public @Nullable String getMemoryUuid() {
        // Converts the empty-string sentinel to null for callers.
        return this.memoryUuid.isEmpty() ? null : this.memoryUuid;
    }

    public boolean matchesUuid(String uuid) {
        return this.isForged() && this.memoryUuid.equals(uuid);
    }
}
