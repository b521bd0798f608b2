/*
 * Registers a single CREATURE-category entity type and its default attributes. It adds no item or
 * spawn egg, so it needs only one DeferredRegister and one listener.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.azidahaka.EvilDragonBeastEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EvilDragonBeastRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * The hitbox is 1.3 wide and 1.5 tall. There is no eyeHeight call, so the builder's default
     * applies. Clients track it within 10 chunks (160 blocks).
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EvilDragonBeastEntity>> EVIL_DRAGON_BEAST =
            ENTITIES.register("evil_dragon_beast", () -> EntityType.Builder.of(EvilDragonBeastEntity::new, MobCategory.CREATURE)
                    .sized(1.3F, 1.5F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "evil_dragon_beast").toString()));

    private EvilDragonBeastRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(EvilDragonBeastRegistration::attributes);
    }

    /**
     * Reads the holder, so it relies on register having attached ENTITIES before this event fires.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(EVIL_DRAGON_BEAST.get(), EvilDragonBeastEntity.createAttributes().build());
    }
}
