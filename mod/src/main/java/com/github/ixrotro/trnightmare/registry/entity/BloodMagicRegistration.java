/*
 * Registers a single small projectile entity type under the trnightmare namespace. register only
 * attaches the entity register to the mod bus, with no items or listeners.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.blood.PiercingBloodEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BloodMagicRegistration {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * A half-block cube in the MISC category. updateInterval 1 syncs its position to clients every
     * tick, and fireImmune keeps fire and lava from damaging or igniting it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PiercingBloodEntity>> PIERCING_BLOOD =
            ENTITIES.register("piercing_blood", () -> EntityType.Builder
                    .<PiercingBloodEntity>of(PiercingBloodEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(10).updateInterval(1).fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "piercing_blood").toString()));

    private BloodMagicRegistration() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
