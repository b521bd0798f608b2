/*
 * Registers the Lich of Gehenna boss type, its spawn egg and a separate phylactery entity type
 * under the trnightmare namespace, then supplies the boss's default attributes and adds its egg to
 * the spawn egg tab. The holders bind only after register attaches both deferred registers to the
 * mod bus and the registry events fire, and the egg factory and listeners read them through get()
 * afterwards.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.gehenna.GehennaPhylacteryEntity;
import com.github.ixrotro.trnightmare.entity.gehenna.LichOfGehennaEntity;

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

public final class LichOfGehennaRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.ENTITY_TYPE,
            "trnightmare"
    );
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * Hitbox 1.2 by 3.6 with the eye at 3.1; clients track it within 16 chunks, and it takes no
     * fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LichOfGehennaEntity>> LICH_OF_GEHENNA = ENTITIES.register(
            "lich_of_gehenna",
            () -> EntityType.Builder.of(
                            LichOfGehennaEntity::new,
                            MobCategory.MONSTER
                    )
                    .sized(1.2F, 3.6F)
                    .eyeHeight(3.1F)
                    .clientTrackingRange(16)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "lich_of_gehenna").toString())
    );

    /**
     * The factory reads LICH_OF_GEHENNA only when the item is built, so that type must already be
     * bound; the hex pair gives base and spot colors.
     */
    public static final DeferredItem<SpawnEggItem> LICH_OF_GEHENNA_SPAWN_EGG = ITEMS.registerItem(
            "lich_of_gehenna_spawn_egg",
            properties -> new SpawnEggItem(
                    LICH_OF_GEHENNA.get(),
                    0x1A1024, 0x7CFF4A,
                    properties
            )
    );

    /**
     * MISC category, fire immune, 1.0 by 1.8; attributes below puts no entry for this type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GehennaPhylacteryEntity>> PHYLACTERY = ENTITIES.register(
            "gehenna_phylactery",
            () -> EntityType.Builder.of(
                            GehennaPhylacteryEntity::new,
                            MobCategory.MISC
                    )
                    .sized(1.0F, 1.8F)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gehenna_phylactery").toString())
    );

    private LichOfGehennaRegistration() {
    }

    /**
     * Must run before the registry events fire, or no holder in this class binds.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(LichOfGehennaRegistration::attributes);
        modBus.addListener(LichOfGehennaRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(LICH_OF_GEHENNA.get(), LichOfGehennaEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only the spawn egg tab receives the egg; keys compare by identity since resource keys
        // are interned.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(LICH_OF_GEHENNA_SPAWN_EGG.get());
        }
    }
}
