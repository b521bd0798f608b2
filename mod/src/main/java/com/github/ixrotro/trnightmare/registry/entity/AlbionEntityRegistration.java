/*
 * Defines two large monster entity types with spawn eggs and one projectile entity type, all
 * queued in deferred registers for the trnightmare namespace. Nothing here is created until
 * register hooks the two registers and three listeners onto the mod event bus. The registry events
 * then run the builder lambdas. Later, the listeners attach attributes, spawn placement rules and
 * creative-tab entries to the registered types. Each listener reads the types through the holders'
 * get, so it only works after the entity registry has been filled.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.albion.AlbionShotEntity;
import com.github.ixrotro.trnightmare.entity.albion.FatAlbionEntity;
import com.github.ixrotro.trnightmare.entity.albion.SlimAlbionEntity;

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

public final class AlbionEntityRegistration {

    /**
     * Entity types are built lazily: each supplier below runs only when the entity type registry
     * event fires, not when the class loads.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * Hitbox is 6 blocks wide and 8 tall, and clientTrackingRange is counted in chunks. The
     * explicit eye height of 7 replaces the builder's default of 0.85 of the height, which would
     * be 8 × 0.85 = 6.8.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FatAlbionEntity>> FAT_ALBION =
            ENTITIES.register("fat_albion", () -> EntityType.Builder
                    .of(FatAlbionEntity::new, MobCategory.MONSTER)
                    .sized(6.0F, 8.0F)
                    .eyeHeight(7.0F)
                    .clientTrackingRange(16)
                    .build(ResourceLocation.fromNamespaceAndPath(
                            "trnightmare", "fat_albion").toString()));

    /** Spawn egg, listed in the spawn-egg creative tab. */
    public static final DeferredItem<SpawnEggItem> FAT_ALBION_SPAWN_EGG = ITEMS.registerItem(
            "fat_albion_spawn_egg",
            p -> new SpawnEggItem(FAT_ALBION.get(), 0xEDEDE6, 0x56622E, p));

    /**
     * Uses the same builder chain as the fat variant with a 3 × 12 block hitbox. An eye height of
     * 11.4 sits at 0.95 of the height instead of the default 12 × 0.85 = 10.2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlimAlbionEntity>> SLIM_ALBION =
            ENTITIES.register("slim_albion", () -> EntityType.Builder
                    .of(SlimAlbionEntity::new, MobCategory.MONSTER)
                    .sized(3.0F, 12.0F)
                    .eyeHeight(11.4F)
                    .clientTrackingRange(16)
                    .build(ResourceLocation.fromNamespaceAndPath(
                            "trnightmare", "slim_albion").toString()));

    public static final DeferredItem<SpawnEggItem> SLIM_ALBION_SPAWN_EGG = ITEMS.registerItem(
            "slim_albion_spawn_egg",
            p -> new SpawnEggItem(SLIM_ALBION.get(), 0xD8D8D0, 0x3E4A22, p));

    /** Albion shot projectile entity. */
    public static final DeferredHolder<EntityType<?>, EntityType<AlbionShotEntity>> ALBION_SHOT =
            ENTITIES.register("albion_shot", () -> EntityType.Builder
                    .<AlbionShotEntity>of(AlbionShotEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.5F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath(
                            "trnightmare", "albion_shot").toString()));

    private AlbionEntityRegistration() {}

    /**
     * Must run with the mod event bus during mod construction, before the registry events fire.
     * Otherwise neither deferred register adds anything and none of the three listeners runs.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(AlbionEntityRegistration::attributes);
        modBus.addListener(AlbionEntityRegistration::spawnPlacements);
        modBus.addListener(AlbionEntityRegistration::creativeTabs);
    }

    /**
     * A living entity type needs its default attribute set registered here before instances can be
     * created. Each createAttributes builder is turned into that set with build.
     */
    private static void attributes(EntityAttributeCreationEvent e) {
        e.put(FAT_ALBION.get(), FatAlbionEntity.createAttributes().build());
        e.put(SLIM_ALBION.get(), SlimAlbionEntity.createAttributes().build());
    }

    /**
     * REPLACE discards any placement already registered for the type instead of combining with it.
     * Natural spawn spots must be on ground at a height taken from a heightmap that ignores
     * leaves, and each spot must also pass the entity's own rule check.
     */
    private static void spawnPlacements(RegisterSpawnPlacementsEvent e) {
        e.register(FAT_ALBION.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                FatAlbionEntity::checkFatAlbionSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        e.register(SLIM_ALBION.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                SlimAlbionEntity::checkSlimAlbionSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * The event fires once per creative tab, and only the spawn-egg tab receives the two eggs, fat
     * first.
     */
    private static void creativeTabs(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            e.accept(FAT_ALBION_SPAWN_EGG.get());
            e.accept(SLIM_ALBION_SPAWN_EGG.get());
        }
    }
}
