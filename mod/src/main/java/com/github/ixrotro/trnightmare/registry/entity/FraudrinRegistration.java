/*
 * Declares the fraudrin entity type and its spawn egg, and hooks them into the mod event bus.
 * register(modBus) attaches both deferred registers and then listeners for attributes, a
 * natural-spawn placement rule and a creative tab entry. Entries are built lazily when the
 * registry events fire, so the holders must not be read before that.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.FraudrinEntity;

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

public final class FraudrinRegistration {

    /**
     * Registry names here must not clash with those in other registers using the "trnightmare"
     * namespace.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    // 거대 보스 형상: 2.2 x 4.5 히트박스, 최소 3x3 공간이 필요.
    public static final DeferredHolder<EntityType<?>, EntityType<FraudrinEntity>> FRAUDRIN =
            ENTITIES.register("fraudrin", () -> EntityType.Builder
                    .of(FraudrinEntity::new, MobCategory.MONSTER)
                    .sized(2.2F, 4.5F)
                    .eyeHeight(4.1F)
                    .clientTrackingRange(14)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "fraudrin").toString()));

    /**
     * The supplier reads FRAUDRIN.get(), so the entity type has to be registered before this item
     * is built. The ints are the egg's base and spot colours as RGB.
     */
    public static final DeferredItem<SpawnEggItem> FRAUDRIN_SPAWN_EGG =
            ITEMS.registerItem("fraudrin_spawn_egg",
                    props -> new SpawnEggItem(FRAUDRIN.get(), 0x7A2E8C, 0xC890D8, props));

    private FraudrinRegistration() {
    }

    /**
     * Call once during mod construction; calling it again would try to attach the same registers a
     * second time.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(FraudrinRegistration::attributes);
        modBus.addListener(FraudrinRegistration::spawnPlacements);
        modBus.addListener(FraudrinRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Without this entry the living entity would have no attribute values and could not be
        // created.
        event.put(FRAUDRIN.get(), FraudrinEntity.createAttributes().build());
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // ON_GROUND needs a solid block below the spot. MOTION_BLOCKING_NO_LEAVES takes the height
        // below any leaves, and REPLACE overrides any earlier rule for this type.
        event.register(
                FRAUDRIN.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                FraudrinEntity::checkFraudrinSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Runs for every tab; the identity test on the interned key limits the egg to the
        // spawn-egg tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(FRAUDRIN_SPAWN_EGG.get());
        }
    }
}
