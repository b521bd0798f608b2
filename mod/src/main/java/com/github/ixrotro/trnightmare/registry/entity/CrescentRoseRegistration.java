/*
 * Registers one tiny visual-effect entity type in the trnightmare namespace and attaches its
 * deferred register to the mod bus. No items, attributes or listeners are involved.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.crescent.CrescentRoseFxEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Crescent Rose entity registration. */
public final class CrescentRoseRegistration {

    /**
     * Holds the single effect entry, a 0.2-block cube tracked within 8 chunks. Because of noSave
     * its instances are never written with the chunk, so any still alive vanish when the chunk
     * unloads or the world reloads.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /** Visual effect entity; not saved with the world. */
    public static final DeferredHolder<EntityType<?>, EntityType<CrescentRoseFxEntity>> CRESCENT_ROSE_FX =
            ENTITIES.register("crescent_rose_fx", () -> EntityType.Builder
                    .<CrescentRoseFxEntity>of(CrescentRoseFxEntity::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F).clientTrackingRange(8).noSave().fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "crescent_rose_fx").toString()));

    private CrescentRoseRegistration() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
