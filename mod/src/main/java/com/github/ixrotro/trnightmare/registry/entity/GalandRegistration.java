/*
 * Declares the galand entity type and its spawn egg, and attaches them to the mod event bus.
 * register(modBus) hands both deferred registers to the bus and adds listeners that fill in
 * attributes, a ground spawn placement rule and the spawn-egg creative tab. Registration is lazy,
 * so the holders only resolve once the registry events have run.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.GalandEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GalandRegistration {

    /**
     * Names registered here share the "trnightmare" namespace with the other registration classes
     * and must not repeat.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The 1.6 width spans two blocks. Eye height 3.4 is 0.6 below the top of the 4.0 box, and the
     * tracking range of 12 chunks reaches 192 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GalandEntity>> GALAND =
            ENTITIES.register("galand", () -> EntityType.Builder
                    .of(GalandEntity::new, MobCategory.MONSTER)
                    // 1.6 x 4.0 거대형 히트박스.
                    .sized(1.6F, 4.0F)
                    .eyeHeight(3.4F)
                    .clientTrackingRange(12)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "galand").toString()));

    /**
     * Reads GALAND.get() inside the supplier, so the entity type must already be registered when
     * the item is built. The ints are base and spot RGB colours.
     */
    public static final DeferredItem<SpawnEggItem> GALAND_SPAWN_EGG =
            ITEMS.registerItem("galand_spawn_egg",
                    props -> new SpawnEggItem(GALAND.get(), 0xB0203C, 0xC8C8D0, props));

    private GalandRegistration() {
    }

    /**
     * Must be called once with the mod bus during construction, before the registry events fire.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(GalandRegistration::attributes);
        modBus.addListener(GalandRegistration::spawnPlacements);
        modBus.addListener(GalandRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // The attribute map built here is the one every galand starts with.
        event.put(GALAND.get(), GalandEntity.createAttributes().build());
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Natural spawns need solid ground, take the height below any leaves, and REPLACE
        // overrides any rule set earlier for the type.
        event.register(
                GALAND.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                GalandEntity::checkGalandSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Every tab triggers this event; comparing the interned key with == adds the egg only to
        // the spawn-egg tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(GALAND_SPAWN_EGG.get());
        }
    }
}
