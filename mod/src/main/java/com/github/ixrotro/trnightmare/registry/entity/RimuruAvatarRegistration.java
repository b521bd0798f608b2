/*
 * Registers the avatar entity type as a monster with a 0.6 by 1.8 box and eyes at 1.62, and
 * supplies its default attributes once the mod bus fires the attribute event.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.RimuruAvatarEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity type + attributes for the {@link RimuruAvatarEntity}.
 */
public final class RimuruAvatarRegistration {

    private RimuruAvatarRegistration() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * The supplier runs only while the registry is populated, and get on this holder is valid only
     * after that.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RimuruAvatarEntity>> RIMURU_AVATAR =
            ENTITIES.register("rimuru_avatar", () -> EntityType.Builder
                    .<RimuruAvatarEntity>of(RimuruAvatarEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare",
                            "rimuru_avatar").toString()));

    /**
     * Takes the mod event bus; both the registry entry and the attribute listener depend on it, so
     * without this call the type never exists and has no attributes.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(RimuruAvatarRegistration::attributes);
    }

    /**
     * The attribute set is built fresh on each event from RimuruAvatarEntity.createAttributes.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(RIMURU_AVATAR.get(), RimuruAvatarEntity.createAttributes().build());
    }
}
