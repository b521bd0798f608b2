/*
 * Registers four harpy and bird monster types through one shared builder, so one edit to that
 * builder resizes all of them. Each holder passes a factory and the same path used as its registry
 * name. register(modBus) must attach the deferred register to the mod bus before the registry
 * events fire, and the holders resolve only after them.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.harpy.DivineBirdEntity;
import com.github.ixrotro.trnightmare.entity.harpy.HarpyEntity;
import com.github.ixrotro.trnightmare.entity.harpy.HarpyQueenEntity;
import com.github.ixrotro.trnightmare.entity.harpy.SpiritBirdEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// The four harpy entity types, sharing one hitbox size.
public final class HarpyEntityRegistration {

    /**
     * Names here must not clash with other registers using the "trnightmare" namespace.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Builds the full id, for example "harpy" becomes "trnightmare:harpy", which the builder uses
     * as the type's id string.
     */
    private static String key(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * No eye height is set, so the default of 0.85 times the height gives 2.0 × 0.85 = 1.7. A
     * tracking range of 10 chunks reaches 160 blocks.
     */
    private static <E extends Entity> EntityType<E> harpy(EntityType.EntityFactory<E> factory, String path) {
        return EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(0.6F, 2.0F).clientTrackingRange(10).build(key(path));
    }

    /**
     * Keep the register name and the path passed to harpy() identical so the builder id matches
     * the registry name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HarpyEntity>> HARPY =
            ENTITIES.register("harpy", () -> harpy(HarpyEntity::new, "harpy"));

    public static final DeferredHolder<EntityType<?>, EntityType<HarpyQueenEntity>> HARPY_QUEEN =
            ENTITIES.register("harpy_queen", () -> harpy(HarpyQueenEntity::new, "harpy_queen"));

    public static final DeferredHolder<EntityType<?>, EntityType<SpiritBirdEntity>> SPIRIT_BIRD =
            ENTITIES.register("spirit_bird", () -> harpy(SpiritBirdEntity::new, "spirit_bird"));

    public static final DeferredHolder<EntityType<?>, EntityType<DivineBirdEntity>> DIVINE_BIRD =
            ENTITIES.register("divine_bird", () -> harpy(DivineBirdEntity::new, "divine_bird"));

    private HarpyEntityRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
