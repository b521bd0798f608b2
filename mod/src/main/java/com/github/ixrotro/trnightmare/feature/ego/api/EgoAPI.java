package com.github.ixrotro.trnightmare.feature.ego.api;

import com.github.ixrotro.trnightmare.feature.ego.Ego;

import io.github.manasmods.manascore.storage.api.StorageHolder;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;

/**
 * Entry point for egos: the per-entity {@link EgoData} storage and the ego registry.
 */
public final class EgoAPI {
    private EgoAPI() {}

    /**
     * The entity's ego storage; {@link EgoData#init()} registers it for every living entity.
     */
    public static EgoData getFrom(LivingEntity entity) {
        return ((StorageHolder) entity).manasCore$getStorage(EgoData.getKey());
    }

    public static Registry<Ego> getEgoRegistry() {
        return EgoRegistry.EGO_REGISTRY;
    }

    public static ResourceKey<Registry<Ego>> getEgoRegistryKey() {
        return EgoRegistry.EGO;
    }
}
