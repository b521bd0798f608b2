/*
 * Registers three entity types and one spawn egg under the trnightmare namespace, and hooks
 * default attributes and creative tab placement onto the mod event bus. The static holders are
 * only declarations; their suppliers run when register attaches the two deferred registers to the
 * bus and the game fires its registry events. The egg factory and both listeners read the bound
 * holders through get(), so register must be called before those events fire, and a get() before
 * binding fails.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.demon.DeadEndEntity;
import com.github.ixrotro.trnightmare.entity.demon.DemonBloodAwakeningEntity;
import com.github.ixrotro.trnightmare.entity.demon.HendricksonEntity;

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

public final class HendricksonRegistration {
    /**
     * Entity types are collected here while the fields below hold lazy references; each build call
     * takes the full namespaced id as a string, matching the name passed to register.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.ENTITY_TYPE,
            "trnightmare"
    );
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * Hitbox is 1.1 wide and 3.0 tall with the eye at 2.75, and clients track it within 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HendricksonEntity>> HENDRICKSON = ENTITIES.register(
            "hendrickson",
            () -> EntityType.Builder.of(
                            HendricksonEntity::new,
                            MobCategory.MONSTER
                    )
                    .sized(1.1F, 3.0F)
                    .eyeHeight(2.75F)
                    .clientTrackingRange(12)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "hendrickson").toString())
    );

    /**
     * The item factory resolves HENDRICKSON only when the item is built, so the entity type must
     * already be bound at that point; the two hex values are the egg's base and spot colors.
     */
    public static final DeferredItem<SpawnEggItem> HENDRICKSON_SPAWN_EGG = ITEMS.registerItem(
            "hendrickson_spawn_egg",
            (Item.Properties properties) -> new SpawnEggItem(HENDRICKSON.get(), 0xC9C6D8, 0x17131C, properties)
    );

    public static final DeferredHolder<EntityType<?>, EntityType<DemonBloodAwakeningEntity>> DEMON_BLOOD_AWAKENING = ENTITIES.register(
            "demon_blood_awakening",
            () -> EntityType.Builder.of(
                            DemonBloodAwakeningEntity::new,
                            MobCategory.MISC
                    )
                    .sized(1.0F, 2.0F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "demon_blood_awakening").toString())
    );

    /**
     * updateInterval of 1 sends position updates every tick, against every 20 ticks for the type
     * above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DeadEndEntity>> DEAD_END = ENTITIES.register(
            "dead_end",
            () -> EntityType.Builder.of(
                            DeadEndEntity::new,
                            MobCategory.MISC
                    )
                    .sized(0.9F, 0.9F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "dead_end").toString())
    );

    private HendricksonRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(HendricksonRegistration::attributes);
        modBus.addListener(HendricksonRegistration::creativeTabs);
    }

    /**
     * Only the Hendrickson type gets a default attribute set here.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(HENDRICKSON.get(), HendricksonEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Tab keys are compared by identity, which holds because resource keys are interned.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(HENDRICKSON_SPAWN_EGG.get());
        }
    }
}
