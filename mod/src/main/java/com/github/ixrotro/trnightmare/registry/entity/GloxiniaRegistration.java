/*
 * Registers one monster type, its default attributes, its natural-spawn placement rule and a spawn
 * egg listed in the vanilla spawn eggs tab. register attaches both DeferredRegisters to the mod
 * bus and then adds three listeners. Each listener reads the holders through get(), so each needs
 * the registry events to have run first.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.GloxiniaEntity;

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

public final class GloxiniaRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The hitbox is 0.6 wide and 2.0 tall, with eyes at 1.75. Clients track it within 12 chunks
     * (192 blocks).
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GloxiniaEntity>> GLOXINIA =
            ENTITIES.register("gloxinia", () -> EntityType.Builder.of(GloxiniaEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 2.0F)
                    .eyeHeight(1.75F)
                    .clientTrackingRange(12)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gloxinia").toString()));

    public static final DeferredItem<SpawnEggItem> GLOXINIA_SPAWN_EGG =
            ITEMS.registerItem("gloxinia_spawn_egg",
                    properties -> new SpawnEggItem(GLOXINIA.get(), 0x2E7D4A, 0xE0B040, properties));

    private GloxiniaRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(GloxiniaRegistration::attributes);
        modBus.addListener(GloxiniaRegistration::spawnPlacements);
        modBus.addListener(GloxiniaRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(GLOXINIA.get(), GloxiniaEntity.createAttributes().build());
    }

    /**
     * Natural spawns go on solid ground at the MOTION_BLOCKING_NO_LEAVES heightmap, which ignores
     * leaves, so candidate spots sit on the surface under tree canopies. The entity's own check
     * then accepts or rejects each spot. REPLACE drops any predicate already registered for this
     * type instead of combining with it.
     */
    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(GLOXINIA.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                GloxiniaEntity::checkGloxiniaSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * The key check keeps the egg out of every tab except the spawn eggs tab.
     */
    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(GLOXINIA_SPAWN_EGG.get());
        }
    }
}
