/*
 * Creates the sticky charge as a small misc entity type on its own deferred register, which
 * register(modBus) must attach to the mod bus once, before anything spawns it.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.explosion.StickyChargeEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// Registers the sticky charge entity.
public final class ExplosionMagicRegistration {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * MISC keeps it out of mob spawn caps. updateInterval(1) sends its position to clients every
     * tick, fireImmune blocks fire and lava damage, and noSave means it is not stored with its
     * chunk, so it is gone after an unload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StickyChargeEntity>> STICKY_CHARGE =
            ENTITIES.register("sticky_charge", () -> EntityType.Builder
                    .of(StickyChargeEntity::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .noSave()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "sticky_charge").toString()));

    private ExplosionMagicRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
