/*
 * Declares three monster entity types, with one spawn egg for each, as lazy entries in two
 * deferred registers under the trnightmare namespace. register hooks both registers onto the mod
 * event bus along with two listeners. One listener gives every type its attribute map, and the
 * other lists the three eggs in the spawn-egg tab. No spawn placement is registered here, so this
 * class gives these types no natural-spawn rule.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.necro.DeathKnightEntity;
import com.github.ixrotro.trnightmare.entity.necro.DeathReaperEntity;
import com.github.ixrotro.trnightmare.entity.necro.ImitationLichEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NecronomiconRegistration {

    /**
     * These registers for entity types and items share the trnightmare namespace with the other
     * registration classes, so the ids here must not clash with theirs.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES
            = DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS
            = DeferredRegister.createItems("trnightmare");

    public static final DeferredHolder<EntityType<?>, EntityType<DeathKnightEntity>> DEATH_KNIGHT =
            ENTITIES.register("death_knight",
                    () -> EntityType.Builder.of(DeathKnightEntity::new, MobCategory.MONSTER)
                            .sized(1.0f, 2.2f)
                            .eyeHeight(1.95f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "death_knight").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<ImitationLichEntity>> IMITATION_LICH =
            ENTITIES.register("imitation_lich",
                    () -> EntityType.Builder.of(ImitationLichEntity::new, MobCategory.MONSTER)
                            .sized(0.9f, 2.4f)
                            .eyeHeight(2.1f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "imitation_lich").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<DeathReaperEntity>> DEATH_REAPER =
            ENTITIES.register("death_reaper",
                    () -> EntityType.Builder.of(DeathReaperEntity::new, MobCategory.MONSTER)
                            .sized(0.9f, 2.6f)
                            .eyeHeight(2.25f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "death_reaper").toString()));

    /**
     * Each egg calls get() on its entity holder inside the item supplier, so the type is resolved
     * during item registration rather than at class load; the two ints are the base and spot
     * colours.
     */
    public static final DeferredItem<SpawnEggItem> DEATH_KNIGHT_SPAWN_EGG =
            ITEMS.registerItem("death_knight_spawn_egg", props -> new SpawnEggItem(
                    DEATH_KNIGHT.get(), 0x2A2D34, 0x7CFF4A, props));

    public static final DeferredItem<SpawnEggItem> IMITATION_LICH_SPAWN_EGG =
            ITEMS.registerItem("imitation_lich_spawn_egg", props -> new SpawnEggItem(
                    IMITATION_LICH.get(), 0xCEC8BC, 0x7CFF4A, props));

    public static final DeferredItem<SpawnEggItem> DEATH_REAPER_SPAWN_EGG =
            ITEMS.registerItem("death_reaper_spawn_egg", props -> new SpawnEggItem(
                    DEATH_REAPER.get(), 0x3C4680, 0x3ECAA6, props));

    private NecronomiconRegistration() {}

    /**
     * Call this with the mod event bus before registration starts, because both registers and both
     * listeners act only on events fired there.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);

        modBus.addListener(NecronomiconRegistration::attributes);
        modBus.addListener(NecronomiconRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Each of the three types declared above gets a map built from its own createAttributes.
        event.put(DEATH_KNIGHT.get(), DeathKnightEntity.createAttributes().build());
        event.put(IMITATION_LICH.get(), ImitationLichEntity.createAttributes().build());
        event.put(DEATH_REAPER.get(), DeathReaperEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The tab key is compared against the spawn-egg tab, so every other tab passes through
        // untouched; the order of the accept calls sets the order in which the eggs appear.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(DEATH_KNIGHT_SPAWN_EGG.get());
            event.accept(IMITATION_LICH_SPAWN_EGG.get());
            event.accept(DEATH_REAPER_SPAWN_EGG.get());
        }
    }
}
