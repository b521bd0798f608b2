/*
 * Replaces Tensura's static existence lookup so that a living entity gets its ExistenceStorage
 * from its storage holder when one is already attached, and otherwise gets one built reflectively
 * through the LivingEntity constructor. Storage holders get the new instance attached under the
 * existence key, so later calls return it. Entities that are not holders get a fresh instance on
 * every call. Whenever the returned storage implements IExistenceMixin, its living entity is set
 * to the calling entity before it is returned.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.api.IExistenceMixin;

import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.lang.reflect.Constructor;

import lombok.NonNull;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = TensuraStorages.class, remap = false)
public class TensuraStorageMixin {

    @Overwrite
    public static IExistence getExistenceFrom(@NonNull LivingEntity entity) {
        // A null entity fails here, before any lookup or reflection.
        if (entity == null) throw new NullPointerException("entity is marked non-null but is null");
        if (entity instanceof StorageHolder holder) {
            IExistence existing = holder.manasCore$getStorage(ExistenceStorage.getKey());
            if (existing != null) {
                // The entity is set again on every lookup, so a reused instance points at the
                // entity that asked for it.
                if (existing instanceof IExistenceMixin mixin) mixin.setLivingEntity(entity);
                return existing;
            }
            try {
                Constructor<ExistenceStorage> ctor = ExistenceStorage.class.getDeclaredConstructor(LivingEntity.class);
                // The constructor is fetched as a declared one, so it may not be public. If it
                // cannot be found or called, the caller gets an IllegalStateException.
                ctor.setAccessible(true);
                ExistenceStorage storage = ctor.newInstance(entity);
                // Attaching under the key's id lets the next call take the existing-storage branch
                // instead of building another instance.
                holder.manasCore$attachStorage(ExistenceStorage.getKey().id(), storage);
                if (storage instanceof IExistenceMixin mixin) mixin.setLivingEntity(entity);
                return storage;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Failed to create Tensura existence storage for " + entity, ex);
            }
        }
        // Entities without a storage holder get a fresh, unattached storage
        try {
            Constructor<ExistenceStorage> ctor = ExistenceStorage.class.getDeclaredConstructor(LivingEntity.class);
            ctor.setAccessible(true);
            ExistenceStorage storage = ctor.newInstance(entity);
            if (storage instanceof IExistenceMixin mixin) mixin.setLivingEntity(entity);
            return storage;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Failed to create Tensura existence storage for " + entity, ex);
        }
    }
}
