/*
 * Registers two humanoid monster entity types in the trnightmare namespace, both built by one
 * shared helper so they get the same hitbox and tracking range. register only attaches the entity
 * register to the mod bus; no items or event listeners are involved.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.angel.TrAngelKnightEntity;
import com.github.ixrotro.trnightmare.entity.angel.TrSeraphEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the angel entity types.
 */
public final class AngelEntityRegistration {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    // ─── Angel entities (no spawn-egg) ─────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<TrAngelKnightEntity>> ANGEL_KNIGHT =
            ENTITIES.register("angel_knight", () -> humanoid(TrAngelKnightEntity::new, "angel_knight"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrSeraphEntity>> SERAPH =
            ENTITIES.register("seraph", () -> humanoid(TrSeraphEntity::new, "seraph"));

    /**
     * Builds a type with a 0.6 × 1.95 block hitbox and a 10-chunk tracking range. No eye height is
     * given, so the builder's default puts the eyes at 0.85 of the height, about 1.66 blocks. The
     * id passed to build is the namespaced string, e.g. "trnightmare:seraph".
     */
    private static <E extends Entity> EntityType<E> humanoid(
            EntityType.EntityFactory<E> factory, String id) {
        return EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(0.6F, 1.95F)
                .clientTrackingRange(10)
                .build(ResourceLocation.fromNamespaceAndPath("trnightmare", id).toString());
    }

    private AngelEntityRegistration() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
