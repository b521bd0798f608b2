/*
 * Registers three disaster entity types in one deferred register. register attaches it to the mod
 * bus and adds only an attribute listener, with no items, spawn rules or tab entries. All three
 * types use the MISC category, and the plant golem alone receives an attribute map.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.disaster.CondensedBeadEntity;
import com.github.ixrotro.trnightmare.entity.disaster.PlantGolemEntity;
import com.github.ixrotro.trnightmare.entity.disaster.PromotionMarkEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entities of the disaster family; only the plant golem has attributes.
 */
public final class DisasterEntityRegistration {

    private DisasterEntityRegistration() {
    }

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Player-sized box, 0.6 by 1.8 with eyes at 1.62; MISC keeps it out of the monster spawn cap,
     * while attributes still gives it stats.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlantGolemEntity>> PLANT_GOLEM = ENTITIES.register(
            "plant_golem",
            () -> EntityType.Builder.of(PlantGolemEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "plant_golem").toString()));

    /**
     * Small 0.4-block box, fire immune, with its position synced every tick and tracked within 8
     * chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CondensedBeadEntity>> CONDENSED_BEAD = ENTITIES.register(
            "condensed_bead",
            () -> EntityType.Builder.of(CondensedBeadEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "condensed_bead").toString()));

    /**
     * Same settings as the condensed bead apart from a 0.5-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PromotionMarkEntity>> PROMOTION_MARK = ENTITIES.register(
            "promotion_mark",
            () -> EntityType.Builder.of(PromotionMarkEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "promotion_mark").toString()));

    public static void register(IEventBus modBus) {
        // Must run before the entity-type registry event, because the attribute listener reads
        // PLANT_GOLEM.get() only after that event has bound it.
        ENTITIES.register(modBus);
        modBus.addListener(DisasterEntityRegistration::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Only the plant golem is given attributes; the bead and the mark get none here.
        event.put(PLANT_GOLEM.get(), PlantGolemEntity.createAttributes().build());
    }
}
