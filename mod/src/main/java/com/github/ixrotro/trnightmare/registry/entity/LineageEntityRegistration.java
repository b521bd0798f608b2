/*
 * Creates one entity type per LineageTier value, all using LineageEntity and the same box, with
 * the tier handed into every constructed instance. Types live in an enum map keyed by tier and are
 * read through type(tier). Spawn eggs, ground spawn placements and creative-tab entries exist for
 * only three tiers. register(modBus) wires the registers, the placement listener and the tab
 * listener. attributes(event) is public and fills attributes for every tier from
 * tier.attributes().
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.lineage.LineageEntity;
import com.github.ixrotro.trnightmare.entity.lineage.LineageTier;
import com.github.ixrotro.trnightmare.entity.ogre.OgreEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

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

/**
 * One entity type per lineage tier, plus spawn eggs and spawn placements
 * for the harpy, giant and lesser mystic fox tiers.
 */
public final class LineageEntityRegistration {
    private LineageEntityRegistration() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");
    /**
     * The static block below fills this for every tier, so get(tier) never returns null for an
     * enum value.
     */
    private static final Map<LineageTier, DeferredHolder<EntityType<?>, EntityType<LineageEntity>>>
            TYPES = new EnumMap<>(LineageTier.class);

    static {
        // Each pass has its own effectively final tier, so each supplier builds entities for its
        // own tier. tier.id() must differ per tier or two registrations would share one name.
        for (LineageTier tier : LineageTier.values()) {
            TYPES.put(tier, ENTITIES.register(tier.id(), () -> EntityType.Builder
                    .<LineageEntity>of((type, level) -> new LineageEntity(type, level, tier), MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", tier.id()).toString())));
        }
    }

    /**
     * Declared after the static block, so TYPES is already filled when these initializers run.
     * egg() still defers type(tier) into its supplier.
     */
    private static final DeferredItem<SpawnEggItem> HARPY_EGG = egg(LineageTier.HARPY, 0xB4652E,
            0xE8B848);
    private static final DeferredItem<SpawnEggItem> GIANT_EGG = egg(LineageTier.GIANT, 0x8A6A4A,
            0x4A3A2E);
    private static final DeferredItem<SpawnEggItem> FOX_EGG =
            egg(LineageTier.LESSER_MYSTIC_FOX, 0xD8642A, 0xF4F2EE);
    private static final List<DeferredItem<SpawnEggItem>> EGGS =
            List.of(HARPY_EGG, GIANT_EGG, FOX_EGG);

    /**
     * The item id is tier.id() plus "_spawn_egg", and base and spots are the egg's two colors.
     * type(tier) resolves only when the item is built, after the entity type is bound.
     */
    private static DeferredItem<SpawnEggItem> egg(LineageTier tier, int base, int spots) {
        return ITEMS.registerItem(tier.id() + "_spawn_egg",
                properties -> new SpawnEggItem(type(tier), base, spots, properties));
    }

    /**
     * Fails if called before entity registration has bound the holder.
     */
    public static EntityType<LineageEntity> type(LineageTier tier) {
        return TYPES.get(tier).get();
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(LineageEntityRegistration::spawnPlacements);
        modBus.addListener(LineageEntityRegistration::creativeTabs);
    }

    /**
     * Every tier gets an entry built from its own attribute builder, including the tiers without
     * eggs.
     */
    public static void attributes(EntityAttributeCreationEvent event) {
        for (LineageTier tier : LineageTier.values()) {
            event.put(type(tier), tier.attributes().build());
        }
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // The same three tiers as the eggs. They spawn on the ground at the top non-leaf
        // motion-blocking block, all gated by the ogre spawn check, and REPLACE overrides any
        // earlier placement.
        for (LineageTier tier : List.of(LineageTier.HARPY, LineageTier.GIANT,
                LineageTier.LESSER_MYSTIC_FOX)) {
            event.register(type(tier), SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    OgreEntity::checkOgreSpawnRules,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Eggs enter the spawn-egg tab in list order: harpy, giant, then fox.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            EGGS.forEach(egg -> event.accept(egg.get()));
        }
    }
}
