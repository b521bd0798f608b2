/*
 * Registers seven labyrinth boss entity types with matching spawn eggs under the trnightmare
 * namespace, then supplies their default attributes and lists the eggs in the spawn egg tab. The
 * holders fill in only after register attaches both deferred registers to the mod event bus and
 * the registry events run; the egg factories and both listeners call get() on those holders, so
 * they depend on that order. Each entity type, its egg and its attribute entry appear in the same
 * order across the fields and the two listeners, so a boss that is added or removed must be
 * changed in all three places.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.labyrinth.GatewardenEntity;
import com.github.ixrotro.trnightmare.entity.labyrinth.KaedricEntity;
import com.github.ixrotro.trnightmare.entity.labyrinth.KythraxEntity;
import com.github.ixrotro.trnightmare.entity.labyrinth.MorvaineEntity;
import com.github.ixrotro.trnightmare.entity.labyrinth.PyrrhaxisEntity;
import com.github.ixrotro.trnightmare.entity.labyrinth.VesperineEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LabyrinthBossRegistration {
    /**
     * Shares the trnightmare namespace with the other registration classes while holding its own
     * register, so every name passed to register must stay unique across all of them.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * GOREHORN and ASHMANE both construct GatewardenEntity, so one class backs two distinct types
     * that differ here only in id, hitbox width and eye height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GatewardenEntity>> GOREHORN = ENTITIES.register(
            "gorehorn",
            () -> EntityType.Builder.of(GatewardenEntity::new, MobCategory.MONSTER)
                    .sized(1.5F, 3.4F)
                    .eyeHeight(2.95F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gorehorn").toString())
    );
    /**
     * Slightly narrower than GOREHORN, 1.4 against 1.5, with the eye at 3.0 instead of 2.95.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GatewardenEntity>> ASHMANE = ENTITIES.register(
            "ashmane",
            () -> EntityType.Builder.of(GatewardenEntity::new, MobCategory.MONSTER)
                    .sized(1.4F, 3.4F)
                    .eyeHeight(3.0F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "ashmane").toString())
    );
    /**
     * Wider than it is tall, 1.6 by 1.8, with the eye low at 1.25.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VesperineEntity>> VESPERINE = ENTITIES.register(
            "vesperine",
            () -> EntityType.Builder.of(VesperineEntity::new, MobCategory.MONSTER)
                    .sized(1.6F, 1.8F)
                    .eyeHeight(1.25F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "vesperine").toString())
    );
    /**
     * Tall and narrow at 0.9 by 2.9, with the eye at 2.45.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MorvaineEntity>> MORVAINE = ENTITIES.register(
            "morvaine",
            () -> EntityType.Builder.of(MorvaineEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.9F)
                    .eyeHeight(2.45F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "morvaine").toString())
    );
    public static final DeferredHolder<EntityType<?>, EntityType<KaedricEntity>> KAEDRIC = ENTITIES.register(
            "kaedric",
            () -> EntityType.Builder.of(KaedricEntity::new, MobCategory.MONSTER)
                    .sized(1.0F, 2.6F)
                    .eyeHeight(2.2F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "kaedric").toString())
    );
    /**
     * Unlike the other bosses here it sends position updates every tick and takes no fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PyrrhaxisEntity>> PYRRHAXIS = ENTITIES.register(
            "pyrrhaxis",
            () -> EntityType.Builder.of(PyrrhaxisEntity::new, MobCategory.MONSTER)
                    .sized(1.6F, 1.6F)
                    .eyeHeight(0.9F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "pyrrhaxis").toString())
    );
    /**
     * Kythrax is 1.0 by 3.0 with the eye at 2.6; all seven types in this class share a client
     * tracking range of 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KythraxEntity>> KYTHRAX = ENTITIES.register(
            "kythrax",
            () -> EntityType.Builder.of(KythraxEntity::new, MobCategory.MONSTER)
                    .sized(1.0F, 3.0F)
                    .eyeHeight(2.6F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "kythrax").toString())
    );

    /**
     * Each egg factory reads its entity holder only when the item is built, so the matching type
     * must already be bound; the two hex values are the base and spot colors.
     */
    public static final DeferredItem<SpawnEggItem> GOREHORN_SPAWN_EGG = ITEMS.registerItem(
            "gorehorn_spawn_egg",
            (Item.Properties properties) -> new SpawnEggItem(GOREHORN.get(), 0x6E4A32, 0xE8B070, properties)
    );
    public static final DeferredItem<SpawnEggItem> ASHMANE_SPAWN_EGG = ITEMS.registerItem(
            "ashmane_spawn_egg",
            (Item.Properties properties) -> new SpawnEggItem(ASHMANE.get(), 0x8E9098, 0x2A3A6A, properties)
    );
    public static final DeferredItem<SpawnEggItem> VESPERINE_SPAWN_EGG = ITEMS.registerItem(
            "vesperine_spawn_egg",
            (Item.Properties properties) -> new SpawnEggItem(VESPERINE.get(), 0x2A2226, 0xFFC23A, properties)
    );
    public static final DeferredItem<SpawnEggItem> MORVAINE_SPAWN_EGG = ITEMS.registerItem(
            "morvaine_spawn_egg",
            (Item.Properties properties) -> new SpawnEggItem(MORVAINE.get(), 0xEAE4D2, 0xC890FF, properties)
    );
    public static final DeferredItem<SpawnEggItem> KAEDRIC_SPAWN_EGG = ITEMS.registerItem(
            "kaedric_spawn_egg",
            (Item.Properties properties) -> new SpawnEggItem(KAEDRIC.get(), 0xB4B0A8, 0x9CFFC8, properties)
    );
    public static final DeferredItem<SpawnEggItem> PYRRHAXIS_SPAWN_EGG = ITEMS.registerItem(
            "pyrrhaxis_spawn_egg",
            (Item.Properties properties) -> new SpawnEggItem(PYRRHAXIS.get(), 0x2A2420, 0xFF7A1E, properties)
    );
    public static final DeferredItem<SpawnEggItem> KYTHRAX_SPAWN_EGG = ITEMS.registerItem(
            "kythrax_spawn_egg",
            (Item.Properties properties) -> new SpawnEggItem(KYTHRAX.get(), 0x3E4A66, 0x6AF0FF, properties)
    );

    private LabyrinthBossRegistration() {
    }

    /**
     * Both registers must be attached before the registry events fire, otherwise none of the
     * holders above ever bind and each get() fails.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(LabyrinthBossRegistration::attributes);
        modBus.addListener(LabyrinthBossRegistration::creativeTabs);
    }

    /**
     * Both Gatewarden-backed types take the same attribute set from one factory, built twice so
     * each type receives its own instance.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(GOREHORN.get(), GatewardenEntity.createAttributes().build());
        event.put(ASHMANE.get(), GatewardenEntity.createAttributes().build());
        event.put(VESPERINE.get(), VesperineEntity.createAttributes().build());
        event.put(MORVAINE.get(), MorvaineEntity.createAttributes().build());
        event.put(KAEDRIC.get(), KaedricEntity.createAttributes().build());
        event.put(PYRRHAXIS.get(), PyrrhaxisEntity.createAttributes().build());
        event.put(KYTHRAX.get(), KythraxEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Keys compare by identity since resource keys are interned; eggs are appended in this
        // order to the spawn egg tab, and other tabs are left untouched.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(GOREHORN_SPAWN_EGG.get());
            event.accept(ASHMANE_SPAWN_EGG.get());
            event.accept(VESPERINE_SPAWN_EGG.get());
            event.accept(MORVAINE_SPAWN_EGG.get());
            event.accept(KAEDRIC_SPAWN_EGG.get());
            event.accept(PYRRHAXIS_SPAWN_EGG.get());
            event.accept(KYTHRAX_SPAWN_EGG.get());
        }
    }
}
