/*
 * Registers the Dragon Lord monster type in its own entity register. Through register, it attaches
 * that register and an attribute listener to the mod bus.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Dragon Lord entity type and its attributes.
 */
public final class DragonLordRegistration {

    private DragonLordRegistration() {
    }

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * No eyeHeight call, so the builder's default of 0.85 of the height applies: 5.2 × 0.85 = 4.42
     * blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DragonLordEntity>> DRAGON_LORD =
            ENTITIES.register("dragon_lord",
                    () -> EntityType.Builder.of(DragonLordEntity::new, MobCategory.MONSTER)
                            .sized(5.0f, 5.2f)
                            .clientTrackingRange(16)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_lord")
                                    .toString()));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // The listener reads DRAGON_LORD.get(), which is valid only after the register above has
        // been filled by its registry event.
        modBus.addListener(DragonLordRegistration::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // This type gets no spawn egg, spawn placement or creative-tab entry here; attributes is
        // its only listener.
        event.put(DRAGON_LORD.get(), DragonLordEntity.createAttributes().build());
    }
}
