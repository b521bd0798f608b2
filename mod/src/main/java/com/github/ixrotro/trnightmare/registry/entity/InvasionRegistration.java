/*
 * Registers two invasion entity types, an arrow and an illusion, on their own deferred register in
 * the mod namespace. register(modBus) attaches that register and a listener that supplies
 * attributes for the illusion alone.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.invasion.HerrittArrowEntity;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittIllusionEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Invasion entities: Herritt's illusions and the arrows they shoot.
 */
public final class InvasionRegistration {
    private InvasionRegistration() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * The explicit type argument fixes the builder's generic type to the arrow class. It is
     * tracked within 4 chunks and sends position updates every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HerrittArrowEntity>> HERRITT_ARROW =
            ENTITIES.register("herritt_arrow", () -> EntityType.Builder
                    .<HerrittArrowEntity>of(HerrittArrowEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .eyeHeight(0.13F)
                    .clientTrackingRange(4)
                    .updateInterval(20)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "herritt_arrow").toString()));

    /**
     * A 0.6 by 1.8 box with the default update interval and no fire immunity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HerrittIllusionEntity>> HERRITT_ILLUSION =
            ENTITIES.register("herritt_illusion", () -> EntityType.Builder
                    .<HerrittIllusionEntity>of(HerrittIllusionEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "herritt_illusion").toString()));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(InvasionRegistration::attributes);
    }

    /**
     * Only the illusion gets an attribute set; the arrow is registered without one.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(HERRITT_ILLUSION.get(), HerrittIllusionEntity.createAttributes().build());
    }

}
