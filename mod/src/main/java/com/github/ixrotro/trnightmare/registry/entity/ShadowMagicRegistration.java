/*
 * Registers the shadow clone entity type and its default attributes on the mod bus. The type is
 * built with noSave, so clones are not written out with their chunk and do not return after a
 * reload.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.shadow.ShadowCloneEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types for the TrNightmare summoning arts.
 * <ul>
 *   <li>{@link #SHADOW_CLONE} — Shadow Magic.</li>
 * </ul>
 */
public final class ShadowMagicRegistration {

    private ShadowMagicRegistration() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * A MISC type with a 0.6 by 1.8 box and eyes at 1.62, tracked by clients within 10 chunks; the
     * supplier runs only during registry population.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowCloneEntity>> SHADOW_CLONE =
            ENTITIES.register("shadow_clone", () -> EntityType.Builder
                    .<ShadowCloneEntity>of(ShadowCloneEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare",
                            "shadow_clone").toString()));

    /**
     * Attaches the register and the attribute listener to the same bus; both are needed before a
     * clone can be spawned with attributes.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(ShadowMagicRegistration::attributes);
    }

    /**
     * Puts a fresh attribute set built from ShadowCloneEntity.createAttributes for the single
     * clone type.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(SHADOW_CLONE.get(), ShadowCloneEntity.createAttributes().build());
    }
}
