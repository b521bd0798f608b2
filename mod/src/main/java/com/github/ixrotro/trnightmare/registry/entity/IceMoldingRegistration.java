/*
 * Registers four molded creature types under the mod namespace, all in the MISC category and all
 * built with noSave. register(modBus) attaches the deferred register and an attribute listener.
 * That listener covers only the tiger and the mold beast, so the eagle and dragon register without
 * attribute sets.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.maker.IceDragonEntity;
import com.github.ixrotro.trnightmare.entity.maker.IceEagleEntity;
import com.github.ixrotro.trnightmare.entity.maker.IceTigerEntity;
import com.github.ixrotro.trnightmare.entity.maker.MoldBeastEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The molded creatures: Ice Eagle, Ice Tiger, Ice Dragon and Mold Beast.
 * None of them are saved with the world.
 */
public final class IceMoldingRegistration {
    private IceMoldingRegistration() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * updateInterval(1) sends position updates every tick, which only the eagle and dragon do
     * here. The tiger and mold beast keep the default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IceEagleEntity>> ICE_EAGLE =
            ENTITIES.register("ice_eagle", () -> EntityType.Builder
                    .of(IceEagleEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "ice_eagle").toString()));

    /**
     * The only molded type with an explicit eye height, 1.05 in a 1.3-tall box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IceTigerEntity>> ICE_TIGER =
            ENTITIES.register("ice_tiger", () -> EntityType.Builder
                    .of(IceTigerEntity::new, MobCategory.MISC)
                    .sized(1.1F, 1.3F)
                    .eyeHeight(1.05F)
                    .clientTrackingRange(10)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "ice_tiger").toString()));

    /**
     * The only fire-immune molded type, and it has the widest tracking range at 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IceDragonEntity>> ICE_DRAGON =
            ENTITIES.register("ice_dragon", () -> EntityType.Builder
                    .of(IceDragonEntity::new, MobCategory.MISC)
                    .sized(1.2F, 1.0F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .noSave()
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "ice_dragon").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<MoldBeastEntity>> MOLD_BEAST =
            ENTITIES.register("mold_beast", () -> EntityType.Builder
                    .of(MoldBeastEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.5F)
                    .clientTrackingRange(10)
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "mold_beast").toString()));

    /**
     * Adds one listener only; there are no items or spawn placements for these types.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(IceMoldingRegistration::attributes);
    }

    /**
     * Only the tiger and mold beast get attribute sets. Each builder is built once per event.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(ICE_TIGER.get(), IceTigerEntity.createAttributes().build());
        event.put(MOLD_BEAST.get(), MoldBeastEntity.createAttributes().build());
    }

}
