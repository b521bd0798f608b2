/*
 * Declares nine entity types for the end encounter, default attributes for six of them and spawn
 * eggs for five, all under the "trnightmare" namespace. Static initialisation only queues
 * suppliers in the two DeferredRegisters; nothing is built until register hooks them onto the mod
 * bus and the registry events run. After that, attributes and creativeTabs read the holders
 * through get(), so they depend on those registrations having completed. The four types marked
 * noSummon are exactly the four that get no egg.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.endboss.AstrolabeEngineEntity;
import com.github.ixrotro.trnightmare.entity.endboss.AstrolabeRingEntity;
import com.github.ixrotro.trnightmare.entity.endboss.ChorusGraftEntity;
import com.github.ixrotro.trnightmare.entity.endboss.EndFxEntity;
import com.github.ixrotro.trnightmare.entity.endboss.GardenerEntity;
import com.github.ixrotro.trnightmare.entity.endboss.UnmadeKingEntity;
import com.github.ixrotro.trnightmare.entity.endboss.UnmadeShadowEntity;
import com.github.ixrotro.trnightmare.entity.endboss.VaultKeyEntity;
import com.github.ixrotro.trnightmare.entity.endboss.VaultLockEntity;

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
 * Registers the end-boss entity types, their default attributes, and spawn eggs for the
 * spawnable ones.
 */
public final class EndBossRegistration {
    /**
     * Each registration class keeps its own DeferredRegister for the shared "trnightmare"
     * namespace, and each one has to be attached to the bus on its own.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * eyeHeight sets where sight and aiming start from; here it is 0.5 blocks below the 4.6-block
     * top of the hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GardenerEntity>> CHORUS_GARDENER =
            ENTITIES.register("chorus_gardener", () -> EntityType.Builder.of(GardenerEntity::new, MobCategory.MONSTER)
                    .sized(1.4F, 4.6F)
                    .eyeHeight(4.1F)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "chorus_gardener")
                            .toString()));

    /**
     * In the MISC category, updateInterval(20) sends position updates to clients once every 20
     * ticks, which is one second at 20 ticks per second. noSummon keeps /summon from creating it,
     * and it gets no entry in attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChorusGraftEntity>> CHORUS_GRAFT =
            ENTITIES.register("chorus_graft", () -> EntityType.Builder.of(ChorusGraftEntity::new, MobCategory.MISC)
                    .sized(1.2F, 3.2F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .fireImmune()
                    .noSummon()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "chorus_graft")
                            .toString()));

    /**
     * fireImmune means the entity takes no fire damage, including from lava; every type in this
     * class sets it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VaultLockEntity>> VAULT_LOCK =
            ENTITIES.register("vault_lock", () -> EntityType.Builder.of(VaultLockEntity::new, MobCategory.MONSTER)
                    .sized(2.8F, 3.6F)
                    .eyeHeight(3.0F)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "vault_lock")
                            .toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<VaultKeyEntity>> VAULT_KEY =
            ENTITIES.register("vault_key", () -> EntityType.Builder.of(VaultKeyEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.9F)
                    .eyeHeight(2.6F)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "vault_key")
                            .toString()));

    /**
     * clientTrackingRange(14) keeps it tracked by clients within 14 chunks, or 224 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AstrolabeEngineEntity>> ASTROLABE_ENGINE =
            ENTITIES.register("astrolabe_engine",
                    () -> EntityType.Builder.of(AstrolabeEngineEntity::new, MobCategory.MONSTER)
                            .sized(3.0F, 4.0F)
                            .eyeHeight(2.0F)
                            .clientTrackingRange(14)
                            .fireImmune()
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "astrolabe_engine")
                                    .toString()));

    /**
     * updateInterval(1) sends its position to clients every tick, twenty times as often as the
     * graft and effect types at 20. Like them it is MISC and noSummon, with no egg and no
     * attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AstrolabeRingEntity>> ASTROLABE_RING =
            ENTITIES.register("astrolabe_ring",
                    () -> EntityType.Builder.of(AstrolabeRingEntity::new, MobCategory.MISC)
                            .sized(3.2F, 3.2F)
                            .clientTrackingRange(14)
                            .updateInterval(1)
                            .fireImmune()
                            .noSummon()
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "astrolabe_ring")
                                    .toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<UnmadeKingEntity>> UNMADE_KING =
            ENTITIES.register("unmade_king", () -> EntityType.Builder.of(UnmadeKingEntity::new, MobCategory.MONSTER)
                    .sized(1.6F, 4.2F)
                    .eyeHeight(3.7F)
                    .clientTrackingRange(16)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "unmade_king")
                            .toString()));

    /**
     * At 0.6 by 1.8 with eyes at 1.62, it matches the vanilla player's dimensions. It is noSummon
     * and has no egg, yet unlike the other noSummon types it does receive default attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UnmadeShadowEntity>> UNMADE_SHADOW =
            ENTITIES.register("unmade_shadow", () -> EntityType.Builder.of(UnmadeShadowEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .noSummon()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "unmade_shadow")
                            .toString()));

    /**
     * The smallest type, at 0.5 blocks each way, is updated every 20 ticks and has neither
     * attributes nor an egg.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EndFxEntity>> END_FX =
            ENTITIES.register("end_fx", () -> EntityType.Builder.of(EndFxEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .fireImmune()
                    .noSummon()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "end_fx")
                            .toString()));

    /**
     * Each egg's two ints are packed 0xRRGGBB colours: the first is the base colour and the second
     * the spots. Each factory reads its entity holder only when the item is built.
     */
    public static final DeferredItem<SpawnEggItem> CHORUS_GARDENER_SPAWN_EGG =
            ITEMS.registerItem("chorus_gardener_spawn_egg",
                    properties -> new SpawnEggItem(CHORUS_GARDENER.get(), 0x8A5AA0, 0xE6E2B0, properties));
    public static final DeferredItem<SpawnEggItem> VAULT_LOCK_SPAWN_EGG =
            ITEMS.registerItem("vault_lock_spawn_egg",
                    properties -> new SpawnEggItem(VAULT_LOCK.get(), 0xA078B0, 0x5A5A6A, properties));
    public static final DeferredItem<SpawnEggItem> VAULT_KEY_SPAWN_EGG =
            ITEMS.registerItem("vault_key_spawn_egg",
                    properties -> new SpawnEggItem(VAULT_KEY.get(), 0xE0B850, 0xA078B0, properties));
    public static final DeferredItem<SpawnEggItem> ASTROLABE_ENGINE_SPAWN_EGG =
            ITEMS.registerItem("astrolabe_engine_spawn_egg",
                    properties -> new SpawnEggItem(ASTROLABE_ENGINE.get(), 0x1A2050, 0xF0C860, properties));
    public static final DeferredItem<SpawnEggItem> UNMADE_KING_SPAWN_EGG =
            ITEMS.registerItem("unmade_king_spawn_egg",
                    properties -> new SpawnEggItem(UNMADE_KING.get(), 0x05030A, 0xE6DCFF, properties));

    private EndBossRegistration() {
    }

    /**
     * This has to run before the registry events fire. Attaching both registers first and then
     * adding the two listeners means the holders are bound by the time those listeners call get().
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(EndBossRegistration::attributes);
        modBus.addListener(EndBossRegistration::creativeTabs);
    }

    /**
     * This fires after registration. The six entries cover every MONSTER type in this class, and
     * the three MISC types get none.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(CHORUS_GARDENER.get(), GardenerEntity.createAttributes().build());
        event.put(VAULT_LOCK.get(), VaultLockEntity.createAttributes().build());
        event.put(VAULT_KEY.get(), VaultKeyEntity.createAttributes().build());
        event.put(ASTROLABE_ENGINE.get(), AstrolabeEngineEntity.createAttributes().build());
        event.put(UNMADE_KING.get(), UnmadeKingEntity.createAttributes().build());
        event.put(UNMADE_SHADOW.get(), UnmadeShadowEntity.createAttributes().build());
    }

    /**
     * The event fires for every creative tab, so the key check limits the five eggs to the vanilla
     * spawn eggs tab, where they are added in the order listed.
     */
    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(CHORUS_GARDENER_SPAWN_EGG.get());
            event.accept(VAULT_LOCK_SPAWN_EGG.get());
            event.accept(VAULT_KEY_SPAWN_EGG.get());
            event.accept(ASTROLABE_ENGINE_SPAWN_EGG.get());
            event.accept(UNMADE_KING_SPAWN_EGG.get());
        }
    }
}
