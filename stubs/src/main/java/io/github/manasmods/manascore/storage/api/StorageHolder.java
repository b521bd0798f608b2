// Stand-in for ManasCore's StorageHolder: what entities implement to carry storages; the storages are kept per holder here.
package io.github.manasmods.manascore.storage.api;

import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public interface StorageHolder {
    default Map<ResourceLocation, Storage> manasCore$getStorages() { return StorageEvents.StorageRegistry.storagesOf(this); }

    /** The holder's storage for the key, built by its registered factory on first use; null when the key does not apply. */
    @SuppressWarnings("unchecked")
    default <T extends Storage> T manasCore$getStorage(StorageKey<T> key) {
        if (key == null) return null;
        Map<ResourceLocation, Storage> storages = manasCore$getStorages();
        Storage storage = storages.get(key.id());
        if (storage == null && this instanceof Entity entity) {
            StorageEvents.StorageRegistry.Entry<Entity, ?> entry = StorageEvents.StorageRegistry.ENTITY.get(key.id());
            if (entry != null && entry.filter().test(entity)) {
                storage = entry.factory().apply(this);
                storages.put(key.id(), storage);
            }
        }
        return key.type().isInstance(storage) ? (T) storage : null;
    }

    default <T extends Storage> Optional<T> manasCore$getStorageOptional(StorageKey<T> key) { return Optional.ofNullable(manasCore$getStorage(key)); }

    default void manasCore$attachStorage(ResourceLocation id, Storage storage) { manasCore$getStorages().put(id, storage); }

    /** Sends the dirty storages to the clients; in one process it only clears the dirty flags. */
    default void manasCore$sync() { manasCore$getStorages().values().forEach(Storage::clearDirty); }

    default void manasCore$sync(Entity target) { manasCore$sync(); }

    default CompoundTag manasCore$saveStorages(CompoundTag tag) {
        manasCore$getStorages().forEach((id, s) -> {
            CompoundTag data = new CompoundTag();
            s.save(data);
            tag.put(id.toString(), data);
        });
        return tag;
    }

    default void manasCore$loadStorages(CompoundTag tag) {
        manasCore$getStorages().forEach((id, s) -> { if (tag.contains(id.toString())) s.load(tag.getCompound(id.toString())); });
    }
}
