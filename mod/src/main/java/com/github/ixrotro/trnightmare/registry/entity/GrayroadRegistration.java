/*
 * Declares the grayroad, its smaller grayroad spawn, and a grayroad spawn egg, and wires them into
 * the mod event bus. register(modBus) attaches both deferred registers and adds listeners for
 * attributes, a natural-spawn placement rule and the spawn-egg tab. The placement rule and the egg
 * cover only the grayroad, while both types receive attributes. Entries are built lazily, so get()
 * only works after the registry events.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.GrayroadEntity;
import com.github.ixrotro.trnightmare.entity.demon.GrayroadSpawnEntity;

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

public final class GrayroadRegistration {

    /**
     * Shares the "trnightmare" namespace with other registers, so every name here must be unique
     * across them.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Holds only the spawn egg; the grayroad spawn has no item.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The 3.0 width spans three blocks. The eye sits at 3.6, 1.4 below the top of the 5.0 box,
     * lower than the 0.85 default of 4.25.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GrayroadEntity>> GRAYROAD =
            ENTITIES.register("grayroad", () -> EntityType.Builder
                    .of(GrayroadEntity::new, MobCategory.MONSTER)
                    // 고정 3.0 x 5.0 거대형 히트박스.
                    .sized(3.0F, 5.0F)
                    .eyeHeight(3.6F)
                    .clientTrackingRange(12)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "grayroad").toString()));

    /**
     * The registry name and the build() id "trnightmare:grayroad_spawn" must stay equal. Eye
     * height 0.8 is 0.3 below the top of the 1.1 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GrayroadSpawnEntity>> GRAYROAD_SPAWN =
            ENTITIES.register("grayroad_spawn", () -> EntityType.Builder
                    .of(GrayroadSpawnEntity::new, MobCategory.MONSTER)
                    // 그레이로드 스폰: 0.9 x 1.1 히트박스.
                    .sized(0.9F, 1.1F)
                    .eyeHeight(0.8F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "grayroad_spawn").toString()));

    /**
     * Calls GRAYROAD.get() inside the supplier, so the entity type must be registered before this
     * item is built; the ints are base and spot RGB colours.
     */
    public static final DeferredItem<SpawnEggItem> GRAYROAD_SPAWN_EGG =
            ITEMS.registerItem("grayroad_spawn_egg",
                    props -> new SpawnEggItem(GRAYROAD.get(), 0x12081A, 0xE8E4EC, props));

    private GrayroadRegistration() {
    }

    /**
     * Call once, during mod construction, with the mod bus.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(GrayroadRegistration::attributes);
        modBus.addListener(GrayroadRegistration::spawnPlacements);
        modBus.addListener(GrayroadRegistration::creativeTabs);
    }

    /**
     * Both living types need attribute entries, so the grayroad spawn gets one even though it has
     * no placement rule or egg here.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(GRAYROAD.get(), GrayroadEntity.createAttributes().build());
        event.put(GRAYROAD_SPAWN.get(), GrayroadSpawnEntity.createAttributes().build());
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // ON_GROUND requires a solid block below the spot, MOTION_BLOCKING_NO_LEAVES sets the
        // height below any leaves, and REPLACE overrides any rule already set for this type.
        event.register(
                GRAYROAD.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                GrayroadEntity::checkGrayroadSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The event runs for every tab; == on the interned key adds the egg only to the spawn-egg
        // tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(GRAYROAD_SPAWN_EGG.get());
        }
    }
}
