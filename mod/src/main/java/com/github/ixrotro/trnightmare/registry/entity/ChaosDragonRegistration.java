/*
 * Registers one monster entity type in the "trnightmare" namespace, along with its default
 * attributes and a spawn egg listed in the vanilla spawn eggs tab. The two static
 * DeferredRegisters only queue suppliers. Nothing is built until register attaches them to the mod
 * bus and the registry events run. Only after that do the attribute and creative-tab listeners
 * read the holders through get().
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.chaosdragon.ChaosDragonEntity;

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

public final class ChaosDragonRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The hitbox is 5.0 blocks wide and 5.2 tall. The tracking range is counted in chunks, so
     * clients keep this entity within 20 chunks (320 blocks).
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChaosDragonEntity>> CHAOS_DRAGON =
            ENTITIES.register("chaos_dragon", () -> EntityType.Builder.of(ChaosDragonEntity::new, MobCategory.MONSTER)
                    .sized(5.0F, 5.2F)
                    .clientTrackingRange(20)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "chaos_dragon").toString()));

    /**
     * CHAOS_DRAGON.get() sits inside the item factory, so the entity type is read only when the
     * registry builds the egg, not when this class is loaded.
     */
    public static final DeferredItem<SpawnEggItem> CHAOS_DRAGON_SPAWN_EGG =
            ITEMS.registerItem("chaos_dragon_spawn_egg",
                    properties -> new SpawnEggItem(CHAOS_DRAGON.get(), 0x1A1424, 0xFF3A9A, properties));

    private ChaosDragonRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(ChaosDragonRegistration::attributes);
        modBus.addListener(ChaosDragonRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(CHAOS_DRAGON.get(), ChaosDragonEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(CHAOS_DRAGON_SPAWN_EGG.get());
        }
    }
}
