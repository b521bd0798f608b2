/*
 * Registers one entity type under the trnightmare namespace. register must receive the mod event
 * bus so BOSS_STATUE is bound during the registry events. No attribute listener is added here.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.statue.BossStatueEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration for the {@link BossStatueEntity} entity. */
public final class StatueEntityRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * 1.0 wide and 2.0 tall. updateInterval(20) sends its position to tracking clients only once
     * every 20 ticks, and fireImmune stops fire from damaging it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BossStatueEntity>> BOSS_STATUE =
            ENTITIES.register("boss_statue", () -> EntityType.Builder
                    .<BossStatueEntity>of(BossStatueEntity::new, MobCategory.MISC)
                    .sized(1.0f, 2.0f)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "boss_statue").toString()));

    private StatueEntityRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
