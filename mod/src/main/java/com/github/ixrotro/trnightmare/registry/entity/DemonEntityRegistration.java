/*
 * Declares the demon family's entity types and items in two deferred registers under the
 * trnightmare namespace, then attaches them to the mod event bus in register. The static fields
 * only record suppliers: the builders and item constructors run later, when NeoForge fires its
 * registry events, which is why the eggs, listeners and attributes all read types through get().
 * After registration, three listeners do the rest. They give attribute maps to the red demon, grey
 * demon and baruja, replace ground spawn placements for the two demons that spawn naturally, and
 * add the eggs and the heart to creative tabs.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.BarujaEntity;
import com.github.ixrotro.trnightmare.entity.demon.BarujaRitualEntity;
import com.github.ixrotro.trnightmare.entity.demon.DemonHeartEntity;
import com.github.ixrotro.trnightmare.entity.demon.GokuenchoEntity;
import com.github.ixrotro.trnightmare.entity.demon.GreyDemonEntity;
import com.github.ixrotro.trnightmare.entity.demon.GreyDemonSpellEntity;
import com.github.ixrotro.trnightmare.entity.demon.KaijinryuEntity;
import com.github.ixrotro.trnightmare.entity.demon.RedDemonEntity;
import com.github.ixrotro.trnightmare.item.DemonHeartItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Rarity;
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
 * Every demon entity, the {@code demon_heart} item, and the demon spawn eggs.
 */
public final class DemonEntityRegistration {

    private DemonEntityRegistration() {
    }

    /**
     * Entity-type register; nothing added to it below exists until register(modBus) attaches it
     * and the entity-type registry event fires.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Item register for the spawn eggs and the heart; registerItem hands each factory a new
     * Item.Properties.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * MONSTER puts it under the hostile mob cap; the hitbox is 2.6 blocks wide and 4.4 tall with
     * eyes at 3.7, and clients track it within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedDemonEntity>> RED_DEMON = ENTITIES.register(
            "red_demon",
            () -> EntityType.Builder.of(RedDemonEntity::new, MobCategory.MONSTER)
                    .sized(2.6f, 4.4f)
                    .eyeHeight(3.7f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "red_demon").toString()));

    /**
     * The two hex ints are the egg's base and spot colours; RED_DEMON.get() runs inside the
     * factory, so the red demon type must already be registered when this item is built.
     */
    public static final DeferredItem<SpawnEggItem> RED_DEMON_SPAWN_EGG = ITEMS.registerItem(
            "red_demon_spawn_egg",
            properties -> new SpawnEggItem(RED_DEMON.get(), 0xb3302e, 0x2a0a0a, properties));

    /**
     * Narrower and taller than the red demon (2.2 by 5.0) and, unlike it, not fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreyDemonEntity>> GREY_DEMON = ENTITIES.register(
            "grey_demon",
            () -> EntityType.Builder.of(GreyDemonEntity::new, MobCategory.MONSTER)
                    .sized(2.2f, 5.0f)
                    .eyeHeight(3.7f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "grey_demon").toString()));

    /**
     * Small MISC entity; updateInterval(1) makes the server send its movement every tick rather
     * than at the builder's default interval, and it gets no attribute map below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreyDemonSpellEntity>> GREY_DEMON_SPELL = ENTITIES
            .register(
            "grey_demon_spell",
            () -> EntityType.Builder.of(GreyDemonSpellEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "grey_demon_spell")
                            .toString()));

    /**
     * Same settings as the spell entity but with a 1.2-block box and a 16-chunk tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GokuenchoEntity>> GOKUENCHO = ENTITIES
            .register(
            "gokuencho",
            () -> EntityType.Builder.of(GokuenchoEntity::new, MobCategory.MISC)
                    .sized(1.2f, 1.2f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gokuencho")
                            .toString()));

    /**
     * A 1.0-block MISC entity, tracked within 16 chunks and synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KaijinryuEntity>> KAIJINRYU = ENTITIES
            .register(
            "kaijinryu",
            () -> EntityType.Builder.of(KaijinryuEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "kaijinryu")
                            .toString()));

    /**
     * The grey demon egg; like the red one, it resolves its type through get() only when the item
     * is constructed.
     */
    public static final DeferredItem<SpawnEggItem> GREY_DEMON_SPAWN_EGG = ITEMS.registerItem(
            "grey_demon_spawn_egg",
            properties -> new SpawnEggItem(GREY_DEMON.get(), 0xc9c5cf, 0x1c1024, properties));

    /**
     * At 5.0 wide, 4.0 tall and eyes at 2.0, this is the widest demon; it gets attributes and an
     * egg but no spawn placement below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BarujaEntity>> BARUJA = ENTITIES.register(
            "baruja",
            () -> EntityType.Builder.of(BarujaEntity::new, MobCategory.MONSTER)
                    .sized(5.0f, 4.0f)
                    .eyeHeight(2.0f)
                    .clientTrackingRange(16)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "baruja").toString()));

    public static final DeferredItem<SpawnEggItem> BARUJA_SPAWN_EGG = ITEMS.registerItem(
            "baruja_spawn_egg",
            properties -> new SpawnEggItem(BARUJA.get(), 0x6b3b76, 0xe8e4ec, properties));

    /**
     * Shares the path demon_heart with the DEMON_HEART item; entity types and items live in
     * separate registries, so the names do not clash.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DemonHeartEntity>> DEMON_HEART_ENTITY = ENTITIES
            .register(
                    "demon_heart",
                    () -> EntityType.Builder.of(DemonHeartEntity::new, MobCategory.MISC)
                            .sized(0.6f, 0.6f)
                            .clientTrackingRange(8)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "demon_heart")
                                    .toString()));

    /**
     * No updateInterval call, so unlike the spell entities this one syncs at the builder's default
     * interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BarujaRitualEntity>> BARUJA_RITUAL = ENTITIES
            .register(
                    "baruja_ritual",
                    () -> EntityType.Builder.of(BarujaRitualEntity::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(12)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "baruja_ritual")
                                    .toString()));

    /**
     * The heart stacks to 16 and shows epic rarity; both settings go onto the supplied properties
     * before DemonHeartItem receives them.
     */
    public static final DeferredItem<DemonHeartItem> DEMON_HEART = ITEMS.registerItem(
            "demon_heart",
            properties -> new DemonHeartItem(
                    properties.stacksTo(16).rarity(Rarity.EPIC)));

    /**
     * Hooks both registers onto the mod event bus, along with the attributes,
     * spawn rules and creative-tab entries.
     */
    public static void register(IEventBus modBus) {
        // Attaching must happen before the registry events fire; otherwise the holders above never
        // bind and every get() on them fails.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // All three listeners call get() on the holders; that works because these events come
        // after registration.
        modBus.addListener(DemonEntityRegistration::attributes);
        modBus.addListener(DemonEntityRegistration::spawnPlacements);
        modBus.addListener(DemonEntityRegistration::creativeTabs);
    }

    /**
     * Only the three MONSTER types receive attribute maps; each createAttributes builder is built
     * once per event.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(RED_DEMON.get(), RedDemonEntity.createAttributes().build());
        event.put(GREY_DEMON.get(), GreyDemonEntity.createAttributes().build());
        event.put(BARUJA.get(), BarujaEntity.createAttributes().build());
    }

    /**
     * Both demons need a ground position at the height of the highest motion-blocking non-leaf
     * block, plus their own check method passing.
     */
    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE: the mod's own spawn rules override any placement already registered.

        event.register(RED_DEMON.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                RedDemonEntity::checkRedDemonSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);

        // Same placement type and heightmap as the red demon, with the grey demon's own predicate.
        event.register(GREY_DEMON.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                GreyDemonEntity::checkGreyDemonSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);

        // Baruja: no natural spawn rule.
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab; getTabKey returns a ResourceKey, and Minecraft interns
        // these, so == matches the vanilla keys.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(RED_DEMON_SPAWN_EGG.get());
            event.accept(GREY_DEMON_SPAWN_EGG.get());
            event.accept(BARUJA_SPAWN_EGG.get());
        }
        // A separate if rather than else-if; the two keys differ, so at most one branch adds items
        // per event.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(DEMON_HEART.get());
        }
    }
}
