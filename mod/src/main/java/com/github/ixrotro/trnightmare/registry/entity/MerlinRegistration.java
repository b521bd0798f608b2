/*
 * Registers a Merlin entity type in the CREATURE category with a spawn egg under the trnightmare
 * namespace, supplies its default attributes and lists the egg in the spawn egg tab, all wired
 * through register on the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.merlin.MerlinEntity;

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

public final class MerlinRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.ENTITY_TYPE,
            "trnightmare"
    );
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * Hitbox 0.6 by 1.95 with the eye at 1.62, tracked by clients within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MerlinEntity>> MERLIN = ENTITIES.register(
            "merlin",
            () -> EntityType.Builder.of(
                            MerlinEntity::new,
                            MobCategory.CREATURE
                    )
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "merlin").toString())
    );

    /**
     * Built lazily, so MERLIN must be bound when the item is created; the hex pair sets base and
     * spot colors.
     */
    public static final DeferredItem<SpawnEggItem> MERLIN_SPAWN_EGG = ITEMS.registerItem(
            "merlin_spawn_egg",
            properties -> new SpawnEggItem(MERLIN.get(), 0x2E2448, 0xB89AE8, properties)
    );

    private MerlinRegistration() {
    }

    /**
     * The deferred registers must be attached before registry events fire; the listeners then run
     * on the mod bus during attribute creation and tab building.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(MerlinRegistration::attributes);
        modBus.addListener(MerlinRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(MERLIN.get(), MerlinEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Other tabs get nothing from this listener, and the key test is by identity on interned
        // resource keys.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(MERLIN_SPAWN_EGG.get());
        }
    }
}
