/*
 * Registers one monster entity type and its spawn egg under the trnightmare namespace, and adds
 * three mod-bus listeners: default attributes, natural spawn placement and the spawn-egg creative
 * tab. register must run with the mod event bus before the registry events fire. Every listener
 * calls ZELDRIS.get(), and that holder is bound only after its deferred register has been
 * processed.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.ZeldrisEntity;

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

public final class ZeldrisRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * 0.6 wide and 2.0 tall with eyes at 1.75, tracked by clients within 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZeldrisEntity>> ZELDRIS =
            ENTITIES.register("zeldris", () -> EntityType.Builder.of(ZeldrisEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 2.0f)
                    .eyeHeight(1.75f)
                    .clientTrackingRange(12)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "zeldris").toString()));
    public static final DeferredItem<SpawnEggItem> ZELDRIS_SPAWN_EGG =
            ITEMS.registerItem("zeldris_spawn_egg", properties -> new SpawnEggItem(ZELDRIS.get(), 0x8e1c24, 0x16121a, properties));

    private ZeldrisRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(ZeldrisRegistration::attributes);
        modBus.addListener(ZeldrisRegistration::spawnPlacements);
        modBus.addListener(ZeldrisRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(ZELDRIS.get(), ZeldrisEntity.createAttributes().build());
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Natural spawns must stand on the ground, with surface height taken from the heightmap
        // that ignores leaves, and must then pass checkZeldrisSpawnRules. REPLACE discards any
        // placement another listener registered for this type instead of combining with it.
        event.register(ZELDRIS.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                ZeldrisEntity::checkZeldrisSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only the spawn egg is added, and only to the spawn-egg tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(ZELDRIS_SPAWN_EGG.get());
        }
    }
}
