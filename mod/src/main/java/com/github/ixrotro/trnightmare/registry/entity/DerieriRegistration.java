/*
 * Registers the Derieri monster and its spawn egg in their own deferred registers. register then
 * attaches them to the mod bus with listeners for attributes, a ground spawn placement and the
 * spawn-eggs tab. Entries are built lazily when the registry events fire, and every listener reads
 * the type through get(), so register has to run during mod construction.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.DerieriEntity;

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

/** Derieri and its spawn egg. */
public final class DerieriRegistration {

    private DerieriRegistration() {
    }

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * Hitbox of 0.8 by 2.1 blocks with eyes at 1.85, counted in the MONSTER cap and tracked within
     * 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DerieriEntity>> DERIERI = ENTITIES.register(
            "derieri",
            () -> EntityType.Builder.of(DerieriEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 2.1f)
                    .eyeHeight(1.85f)
                    .clientTrackingRange(12)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "derieri").toString()));

    /**
     * Colours are base then spots; DERIERI.get() is only evaluated when the item is built, after
     * the entity type has been registered.
     */
    public static final DeferredItem<SpawnEggItem> DERIERI_SPAWN_EGG = ITEMS.registerItem(
            "derieri_spawn_egg",
            properties -> new SpawnEggItem(DERIERI.get(), 0xF0B840, 0x1A0A22, properties));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(DerieriRegistration::attributes);
        modBus.addListener(DerieriRegistration::spawnPlacements);
        modBus.addListener(DerieriRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(DERIERI.get(), DerieriEntity.createAttributes().build());
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE drops any placement already set for this type; a spawn then needs a ground spot
        // at the MOTION_BLOCKING_NO_LEAVES height and checkDerieriSpawnRules returning true.
        event.register(DERIERI.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                DerieriEntity::checkDerieriSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Derieri appears only in the spawn-eggs tab; events for every other tab add nothing.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(DERIERI_SPAWN_EGG.get());
        }
    }
}
