/*
 * Declares the Hell boss entity types, a husk, a cocoon and an effect carrier, plus spawn eggs for
 * four of the bosses. All of them are deferred until the mod bus fires its registry events. Each
 * holder's supplier runs only after register(modBus) has attached its register, and get() works
 * only after that. The same call hooks attribute creation for the five MONSTER types and adds the
 * four eggs to the spawn-egg creative tab. Call register once during mod construction, before any
 * holder is read.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.hell.GarrowEntity;
import com.github.ixrotro.trnightmare.entity.hell.GrandmawEntity;
import com.github.ixrotro.trnightmare.entity.hell.HellFxEntity;
import com.github.ixrotro.trnightmare.entity.hell.HellMothEmpressEntity;
import com.github.ixrotro.trnightmare.entity.hell.MothHuskEntity;
import com.github.ixrotro.trnightmare.entity.hell.NamelessDukeEntity;
import com.github.ixrotro.trnightmare.entity.hell.SilkCocoonEntity;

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

/**
 * The Hell bosses, their helper entities and their spawn eggs.
 */
public final class HellBossRegistration {
    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private HellBossRegistration() {}

    /**
     * Static fields initialize in textual order, so both registers must stay declared above the
     * holders. If they moved below, the register calls would run against null.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The box is 4.0 wide and 3.2 tall, with eyes at 2.4. Tracking range is counted in chunks. The
     * build string becomes "trnightmare:hell_moth_empress", matching the registered name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HellMothEmpressEntity>> HELL_MOTH_EMPRESS =
            ENTITIES.register("hell_moth_empress", () -> EntityType.Builder
                    .of(HellMothEmpressEntity::new, MobCategory.MONSTER)
                    .sized(4.0F, 3.2F)
                    .eyeHeight(2.4F)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "hell_moth_empress").toString()));

    /**
     * Shares the MONSTER category and an attribute entry with the bosses, but it has no spawn egg
     * and is not fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MothHuskEntity>> MOTH_HUSK =
            ENTITIES.register("moth_husk", () -> EntityType.Builder
                    .of(MothHuskEntity::new, MobCategory.MONSTER)
                    .sized(3.0F, 1.8F)
                    .eyeHeight(1.2F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "moth_husk").toString()));

    /**
     * MISC category and no eyeHeight call, so the default eye height applies. Position updates go
     * out every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SilkCocoonEntity>> SILK_COCOON =
            ENTITIES.register("silk_cocoon", () -> EntityType.Builder
                    .of(SilkCocoonEntity::new, MobCategory.MISC)
                    .sized(1.2F, 2.3F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "silk_cocoon").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<GrandmawEntity>> GRANDMAW =
            ENTITIES.register("grandmaw", () -> EntityType.Builder
                    .of(GrandmawEntity::new, MobCategory.MONSTER)
                    .sized(3.0F, 2.6F)
                    .eyeHeight(1.6F)
                    .clientTrackingRange(12)
                    // Sync every tick so its movement stays smooth on clients.
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "grandmaw").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<GarrowEntity>> GARROW =
            ENTITIES.register("garrow", () -> EntityType.Builder
                    .of(GarrowEntity::new, MobCategory.MONSTER)
                    .sized(2.4F, 2.8F)
                    .eyeHeight(2.3F)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "garrow").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<NamelessDukeEntity>> NAMELESS_DUKE =
            ENTITIES.register("nameless_duke", () -> EntityType.Builder
                    .of(NamelessDukeEntity::new, MobCategory.MONSTER)
                    .sized(1.3F, 3.4F)
                    .eyeHeight(3.0F)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nameless_duke").toString()));

    // Effect carrier entity; cannot be summoned by command.
    public static final DeferredHolder<EntityType<?>, EntityType<HellFxEntity>> HELL_FX =
            ENTITIES.register("hell_fx", () -> EntityType.Builder
                    .of(HellFxEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .noSummon()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "hell_fx").toString()));

    /**
     * The supplier runs when items are built and calls HELL_MOTH_EMPRESS.get(), so the entity type
     * must already be bound by then. The two ints are the egg's base and spot colors.
     */
    public static final DeferredItem<SpawnEggItem> HELL_MOTH_EMPRESS_SPAWN_EGG =
            ITEMS.registerItem("hell_moth_empress_spawn_egg",
                    properties -> new SpawnEggItem(HELL_MOTH_EMPRESS.get(),
                            0xEEE6F2, 0xFF9A2A, properties));

    /**
     * Eggs exist only for four bosses; the husk, cocoon and effect carrier get none.
     */
    public static final DeferredItem<SpawnEggItem> GRANDMAW_SPAWN_EGG =
            ITEMS.registerItem("grandmaw_spawn_egg",
                    properties -> new SpawnEggItem(GRANDMAW.get(),
                            0x5A6A80, 0xC9A574, properties));

    public static final DeferredItem<SpawnEggItem> GARROW_SPAWN_EGG =
            ITEMS.registerItem("garrow_spawn_egg",
                    properties -> new SpawnEggItem(GARROW.get(),
                            0x3A2E44, 0xD8701E, properties));

    public static final DeferredItem<SpawnEggItem> NAMELESS_DUKE_SPAWN_EGG =
            ITEMS.registerItem("nameless_duke_spawn_egg",
                    properties -> new SpawnEggItem(NAMELESS_DUKE.get(),
                            0x2A2C34, 0xC86AFF, properties));

    /**
     * Without the two listeners the types would still register, but the monsters would get no
     * attributes and the eggs would not appear in any tab.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(HellBossRegistration::attributes);
        modBus.addListener(HellBossRegistration::creativeTabs);
    }

    /**
     * Gives a freshly built attribute set to each of the five MONSTER types. The cocoon and effect
     * carrier get no entry here.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(HELL_MOTH_EMPRESS.get(), HellMothEmpressEntity.createAttributes().build());
        event.put(MOTH_HUSK.get(), MothHuskEntity.createAttributes().build());
        event.put(GRANDMAW.get(), GrandmawEntity.createAttributes().build());
        event.put(GARROW.get(), GarrowEntity.createAttributes().build());
        event.put(NAMELESS_DUKE.get(), NamelessDukeEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Every other tab build passes through untouched. The accept order sets the order of the
        // eggs within the spawn-egg tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(HELL_MOTH_EMPRESS_SPAWN_EGG.get());
            event.accept(GRANDMAW_SPAWN_EGG.get());
            event.accept(GARROW_SPAWN_EGG.get());
            event.accept(NAMELESS_DUKE_SPAWN_EGG.get());
        }
    }

}
