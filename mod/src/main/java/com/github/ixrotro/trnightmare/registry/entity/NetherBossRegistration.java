/*
 * Declares seven entity types in the trnightmare namespace, five MONSTER and two MISC, plus spawn
 * eggs for four of the monsters, all as lazy entries in two deferred registers. register hooks the
 * registers and two listeners onto the mod event bus. One listener gives attribute maps to the
 * five MONSTER types, and the other lists the four eggs in the spawn-egg tab. The three types
 * without an egg are the same three marked noSummon, so neither an egg nor the summon command
 * creates them.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.netherboss.CinderFerrymanEntity;
import com.github.ixrotro.trnightmare.entity.netherboss.IgnatiaEntity;
import com.github.ixrotro.trnightmare.entity.netherboss.MagmaAbbotEntity;
import com.github.ixrotro.trnightmare.entity.netherboss.MoltenPlatformEntity;
import com.github.ixrotro.trnightmare.entity.netherboss.NetherFxEntity;
import com.github.ixrotro.trnightmare.entity.netherboss.SporeCloneEntity;
import com.github.ixrotro.trnightmare.entity.netherboss.SporekingMycelorEntity;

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

public final class NetherBossRegistration {

    /**
     * Separate registers hold entity types and items, sharing the trnightmare namespace with the
     * other registration classes, so ids must stay unique across all of them.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES
            = DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS
            = DeferredRegister.createItems("trnightmare");

    public static final DeferredHolder<EntityType<?>, EntityType<CinderFerrymanEntity>> CINDER_FERRYMAN =
            ENTITIES.register("cinder_ferryman",
                    () -> EntityType.Builder.of(CinderFerrymanEntity::new, MobCategory.MONSTER)
                            .sized(2.6f, 3.4f)
                            .eyeHeight(3.0f)
                            .clientTrackingRange(12)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "cinder_ferryman").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<SporekingMycelorEntity>> SPOREKING_MYCELOR =
            ENTITIES.register("sporeking_mycelor",
                    () -> EntityType.Builder.of(SporekingMycelorEntity::new, MobCategory.MONSTER)
                            .sized(1.6f, 3.6f)
                            .eyeHeight(3.0f)
                            .clientTrackingRange(12)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "sporeking_mycelor").toString()));

    /**
     * The clone has the same hitbox, eye height and range as the mycelor above, but it is marked
     * noSummon and has no egg.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SporeCloneEntity>> SPORE_CLONE =
            ENTITIES.register("spore_clone",
                    () -> EntityType.Builder.of(SporeCloneEntity::new, MobCategory.MONSTER)
                            .sized(1.6f, 3.6f)
                            .eyeHeight(3.0f)
                            .clientTrackingRange(12)
                            .fireImmune()
                            .noSummon()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "spore_clone").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<MagmaAbbotEntity>> MAGMA_ABBOT =
            ENTITIES.register("magma_abbot",
                    () -> EntityType.Builder.of(MagmaAbbotEntity::new, MobCategory.MONSTER)
                            .sized(1.5f, 3.3f)
                            .eyeHeight(2.9f)
                            .clientTrackingRange(12)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "magma_abbot").toString()));

    /**
     * A tracking range of 16 chunks is the largest in this class, so clients keep tracking this
     * type from further away than the others.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IgnatiaEntity>> IGNATIA =
            ENTITIES.register("ignatia",
                    () -> EntityType.Builder.of(IgnatiaEntity::new, MobCategory.MONSTER)
                            .sized(1.6f, 3.6f)
                            .eyeHeight(3.1f)
                            .clientTrackingRange(16)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "ignatia").toString()));

    /**
     * A flat 4.0 by 1.0 block box; updateInterval(1) sends its movement every tick. Neither this
     * MISC type nor NETHER_FX is given an attribute map.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MoltenPlatformEntity>> MOLTEN_PLATFORM =
            ENTITIES.register("molten_platform",
                    () -> EntityType.Builder.of(MoltenPlatformEntity::new, MobCategory.MISC)
                            .sized(4.0f, 1.0f)
                            .clientTrackingRange(12)
                            .updateInterval(1)
                            .fireImmune()
                            .noSummon()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "molten_platform").toString()));

    /**
     * updateInterval(20) sends movement only once every 20 ticks, one second at the normal tick
     * rate; the box is 0.5 blocks on each side.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NetherFxEntity>> NETHER_FX =
            ENTITIES.register("nether_fx",
                    () -> EntityType.Builder.of(NetherFxEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(10)
                            .updateInterval(20)
                            .fireImmune()
                            .noSummon()
                            .build(ResourceLocation.fromNamespaceAndPath(
                                    "trnightmare", "nether_fx").toString()));

    /**
     * Each egg reads its entity holder inside the item supplier, so get() runs during item
     * registration rather than at class load; the two ints are the base and spot colours.
     */
    public static final DeferredItem<SpawnEggItem> CINDER_FERRYMAN_SPAWN_EGG =
            ITEMS.registerItem("cinder_ferryman_spawn_egg", props -> new SpawnEggItem(
                    CINDER_FERRYMAN.get(), 0x2A2630, 0x5FE0F0, props));

    public static final DeferredItem<SpawnEggItem> SPOREKING_MYCELOR_SPAWN_EGG =
            ITEMS.registerItem("sporeking_mycelor_spawn_egg", props -> new SpawnEggItem(
                    SPOREKING_MYCELOR.get(), 0x8A1A1A, 0x16A08A, props));

    public static final DeferredItem<SpawnEggItem> MAGMA_ABBOT_SPAWN_EGG =
            ITEMS.registerItem("magma_abbot_spawn_egg", props -> new SpawnEggItem(
                    MAGMA_ABBOT.get(), 0x1A1426, 0xFF7A1A, props));

    public static final DeferredItem<SpawnEggItem> IGNATIA_SPAWN_EGG =
            ITEMS.registerItem("ignatia_spawn_egg", props -> new SpawnEggItem(
                    IGNATIA.get(), 0x2A0E0A, 0xFFC040, props));

    private NetherBossRegistration() {}

    /**
     * Call this with the mod event bus before registration begins, because both registers and both
     * listeners act only on events fired there.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);

        modBus.addListener(NetherBossRegistration::attributes);
        modBus.addListener(NetherBossRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // All five MONSTER types get a map from their own createAttributes, including the clone,
        // which has no egg.
        event.put(CINDER_FERRYMAN.get(), CinderFerrymanEntity.createAttributes().build());
        event.put(SPOREKING_MYCELOR.get(), SporekingMycelorEntity.createAttributes().build());
        event.put(SPORE_CLONE.get(), SporeCloneEntity.createAttributes().build());
        event.put(MAGMA_ABBOT.get(), MagmaAbbotEntity.createAttributes().build());
        event.put(IGNATIA.get(), IgnatiaEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only the spawn-egg tab receives entries, in the order of these four accept calls; the
        // clone and the two MISC types are never listed.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(CINDER_FERRYMAN_SPAWN_EGG.get());
            event.accept(SPOREKING_MYCELOR_SPAWN_EGG.get());
            event.accept(MAGMA_ABBOT_SPAWN_EGG.get());
            event.accept(IGNATIA_SPAWN_EGG.get());
        }
    }
}
