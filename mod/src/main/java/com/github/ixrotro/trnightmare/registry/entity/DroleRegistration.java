/*
 * Declares the drole and drole golem entity types plus a drole spawn egg, and wires them to the
 * mod event bus. register(modBus) attaches both deferred registers, which create each entry lazily
 * when the game's registry events fire. It also adds three listeners that later supply attributes,
 * a natural-spawn placement rule and a creative tab entry. The holders resolve only after
 * registration, so get() must not run earlier.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.DroleEntity;
import com.github.ixrotro.trnightmare.entity.demon.DroleGolemEntity;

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

public final class DroleRegistration {

    /**
     * Entity types for this class under the "trnightmare" namespace; names must stay unique across
     * every register that shares that namespace.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The registry name and the string given to build() are the same id "trnightmare:drole" and
     * must change together. Eye height 5.4 puts the eyes 0.6 below the top of the 6.0-tall box.
     * Tracking range is in chunks, so 12 reaches 192 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroleEntity>> DROLE =
            ENTITIES.register("drole", () -> EntityType.Builder
                    .of(DroleEntity::new, MobCategory.MONSTER)
                    // 가로 2.6 x 세로 6.0 거대형 히트박스.
                    .sized(2.6F, 6.0F)
                    .eyeHeight(5.4F)
                    .clientTrackingRange(12)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "drole").toString()));

    // 드롤 골렘: 1.6 x 3.2 히트박스.
    public static final DeferredHolder<EntityType<?>, EntityType<DroleGolemEntity>> DROLE_GOLEM =
            ENTITIES.register("drole_golem", () -> EntityType.Builder
                    .of(DroleGolemEntity::new, MobCategory.MONSTER)
                    .sized(1.6F, 3.2F)
                    .eyeHeight(2.7F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "drole_golem").toString()));

    /**
     * The supplier calls DROLE.get(), so it relies on the entity type existing before this item is
     * built. The two ints are the egg's base and spot colours as RGB.
     */
    public static final DeferredItem<SpawnEggItem> DROLE_SPAWN_EGG =
            ITEMS.registerItem("drole_spawn_egg",
                    props -> new SpawnEggItem(DROLE.get(), 0x3E9C9A, 0xD8A43C, props));

    private DroleRegistration() {
    }

    /**
     * Call at most once, during mod construction, with the mod bus; the listeners only receive
     * events posted on that bus.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(DroleRegistration::attributes);
        modBus.addListener(DroleRegistration::spawnPlacements);
        modBus.addListener(DroleRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Both types carry attributes, so each needs an entry here before one of them can be
        // created.
        event.put(DROLE.get(), DroleEntity.createAttributes().build());
        event.put(DROLE_GOLEM.get(), DroleGolemEntity.createAttributes().build());
    }

    /**
     * Only the drole gets a placement rule. MOTION_BLOCKING_NO_LEAVES sets candidate spawns on the
     * ground under tree canopies, not on leaves, and REPLACE overrides any rule already set for
     * the type.
     */
    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(
                DROLE.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                DroleEntity::checkDroleSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab; ResourceKey values are interned, so == matches only the
        // spawn-egg tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(DROLE_SPAWN_EGG.get());
        }
    }
}
