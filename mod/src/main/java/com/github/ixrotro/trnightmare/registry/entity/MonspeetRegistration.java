/*
 * Declares two entity types, a monster and a flame entity, plus a spawn egg for the monster, all
 * as lazy entries in two deferred registers under the trnightmare namespace. register attaches
 * both registers and three listeners to the mod event bus. The builder lambdas run only when the
 * bus fires registration, and the listeners then give the monster its attribute map, its
 * natural-spawn rule and a place in the spawn-egg tab. None of this takes effect unless register
 * is called with the mod bus before those events fire.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.MonspeetEntity;
import com.github.ixrotro.trnightmare.entity.demon.MonspeetFlameEntity;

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

public final class MonspeetRegistration {

    /**
     * Entity types and items go into separate registers for the same namespace. The other
     * registration classes also register under trnightmare, so every id string must stay unique
     * across all of them.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES
            = DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS
            = DeferredRegister.createItems("trnightmare");

    public static final DeferredHolder<EntityType<?>, EntityType<MonspeetEntity>> MONSPEET =
            ENTITIES.register("monspeet",
                    () -> EntityType.Builder.of(MonspeetEntity::new, MobCategory.MONSTER)
                            .sized(0.6f, 2.2f)
                            .eyeHeight(1.95f)
                            .clientTrackingRange(12)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "monspeet").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<MonspeetFlameEntity>> MONSPEET_FLAME =
            ENTITIES.register("monspeet_flame",
                    () -> EntityType.Builder.of(MonspeetFlameEntity::new, MobCategory.MISC)
                            .sized(0.8f, 0.8f)
                            .clientTrackingRange(12)
                            .updateInterval(1)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "monspeet_flame").toString()));

    public static final DeferredItem<SpawnEggItem> MONSPEET_SPAWN_EGG =
            ITEMS.registerItem("monspeet_spawn_egg", props -> new SpawnEggItem(
                    MONSPEET.get(), 0x6B2A3A, 0x120E12, props));

    private MonspeetRegistration() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);

        modBus.addListener(MonspeetRegistration::attributes);
        modBus.addListener(MonspeetRegistration::spawnPlacements);
        modBus.addListener(MonspeetRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Only the monster is given an attribute map; the flame type gets none here.
        event.put(MONSPEET.get(), MonspeetEntity.createAttributes().build());
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Natural spawns must stand on the ground at the highest non-leaf motion-blocking block
        // and pass checkMonspeetSpawnRules; REPLACE overrides any placement already registered for
        // this type.
        event.register(MONSPEET.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, MonspeetEntity::checkMonspeetSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab, so this check puts the egg into the spawn-egg tab
        // alone.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(MONSPEET_SPAWN_EGG.get());
        }
    }
}
