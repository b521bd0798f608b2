/*
 * Declares the Drago Warden, its spawn egg and two MISC helper types, the ritual and the essence
 * offering, in separate entity and item registers. register attaches both registers to the mod
 * bus. It then adds listeners that build the warden's attribute map and put its egg in the
 * spawn-eggs tab. No spawn placement is registered here, unlike the demon registrations.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.dragowarden.DragoWardenEntity;
import com.github.ixrotro.trnightmare.entity.dragowarden.DragoWardenRitualEntity;
import com.github.ixrotro.trnightmare.entity.dragowarden.EssenceOfferingEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Drago Warden, its spawn egg, its ritual entity and the essence offering.
 */
public final class DragoWardenRegistration {

    private DragoWardenRegistration() {
    }

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * 1.8 wide and 4.2 tall with eyes at 3.5, fire immune and tracked out to 16 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DragoWardenEntity>> DRAGO_WARDEN =
            ENTITIES.register("drago_warden",
                    () -> EntityType.Builder.of(DragoWardenEntity::new, MobCategory.MONSTER)
                            .sized(1.8f, 4.2f)
                            .eyeHeight(3.5f)
                            .clientTrackingRange(16)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "drago_warden")
                                            .toString()));

    /**
     * Base and spot colours; DRAGO_WARDEN.get() runs only when the item is constructed, so the
     * warden type must be registered by then.
     */
    public static final DeferredItem<SpawnEggItem> DRAGO_WARDEN_SPAWN_EGG = ITEMS.registerItem(
            "drago_warden_spawn_egg",
            properties -> new SpawnEggItem(DRAGO_WARDEN.get(), 0x0d2a33, 0x29dfeb, properties));

    /**
     * updateInterval(20) sends position updates every 20 ticks, one second at the normal 20 ticks
     * per second, far less often than the per-tick entities elsewhere.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DragoWardenRitualEntity>> DRAGO_WARDEN_RITUAL =
            ENTITIES.register("drago_warden_ritual",
                    () -> EntityType.Builder.of(DragoWardenRitualEntity::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(12)
                            .updateInterval(20)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "drago_warden_ritual")
                                    .toString()));

    /**
     * Half-block fire-immune MISC entity with the builder's default update interval, tracked
     * within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EssenceOfferingEntity>> ESSENCE_OFFERING =
            ENTITIES.register("essence_offering",
                    () -> EntityType.Builder.of(EssenceOfferingEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "essence_offering")
                                    .toString()));

    public static void register(IEventBus modBus) {
        // Both registers must be attached before their registry events fire, or the holders above
        // never bind.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(DragoWardenRegistration::attributes);
        modBus.addListener(DragoWardenRegistration::creativeTabs);
    }

    /**
     * Only the warden gets attributes; the ritual and offering types receive none here.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(DRAGO_WARDEN.get(), DragoWardenEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The egg goes only into the spawn-eggs tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(DRAGO_WARDEN_SPAWN_EGG.get());
        }
    }
}
