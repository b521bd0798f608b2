/*
 * Registers two entity types, a wood clone and a wooden titan, under the "trnightmare" namespace
 * and gives each its attribute set when attributes are created. Both are MISC entities marked
 * noSave, so they are not written out when chunks save. register(modBus) must attach the deferred
 * register and the attribute listener before the registry events fire.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.wood.WoodCloneEntity;
import com.github.ixrotro.trnightmare.entity.wood.WoodenTitanEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WoodMagicRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * A 0.6 by 1.8 hitbox with eyes at 1.62, tracked within range 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WoodCloneEntity>> WOOD_CLONE = ENTITIES.register("wood_clone",
            () -> EntityType.Builder.of(WoodCloneEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "wood_clone").toString()));

    /**
     * A much larger 2.4 by 4.6 body with eyes at 4.2 and the same tracking range and noSave
     * setting as the clone.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WoodenTitanEntity>> WOODEN_TITAN = ENTITIES.register("wooden_titan",
            () -> EntityType.Builder.of(WoodenTitanEntity::new, MobCategory.MISC)
                    .sized(2.4F, 4.6F)
                    .eyeHeight(4.2F)
                    .clientTrackingRange(10)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "wooden_titan").toString()));

    private WoodMagicRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(WoodMagicRegistration::attributes);
    }

    /**
     * Each type needs its own entry; this listener adds the attribute sets from WoodCloneEntity
     * and WoodenTitanEntity.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(WOOD_CLONE.get(), WoodCloneEntity.createAttributes().build());
        event.put(WOODEN_TITAN.get(), WoodenTitanEntity.createAttributes().build());
    }
}
