/*
 * Registers three giant monster types through one shared builder helper, so changing that helper
 * changes all three. Each holder pairs a registry name with the same path passed to the builder.
 * register(modBus) must attach the register to the mod bus before the registry events fire.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.giant.AncientGiantEntity;
import com.github.ixrotro.trnightmare.entity.giant.DivineGiantEntity;
import com.github.ixrotro.trnightmare.entity.giant.GiantEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// The three giant entity types, sharing one hitbox size.
public final class GiantEntityRegistration {

    /**
     * Deferred register under "trnightmare"; its names must not repeat those in other registers of
     * the namespace.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Turns "giant" into "trnightmare:giant", the id string that the entity type builder expects.
     */
    private static String key(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * No eye height is set, so the default of 0.85 times the height applies: 2.5 × 0.85 = 2.125.
     * Tracking range 10 is in chunks, or 160 blocks.
     */
    private static <E extends Entity> EntityType<E> giant(EntityType.EntityFactory<E> factory, String path) {
        return EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(0.9F, 2.5F).clientTrackingRange(10).build(key(path));
    }

    /**
     * The register name and the path given to giant() must match, or the builder id will differ
     * from the registry name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GiantEntity>> GIANT =
            ENTITIES.register("giant", () -> giant(GiantEntity::new, "giant"));

    public static final DeferredHolder<EntityType<?>, EntityType<AncientGiantEntity>> ANCIENT_GIANT =
            ENTITIES.register("ancient_giant", () -> giant(AncientGiantEntity::new, "ancient_giant"));

    public static final DeferredHolder<EntityType<?>, EntityType<DivineGiantEntity>> DIVINE_GIANT =
            ENTITIES.register("divine_giant", () -> giant(DivineGiantEntity::new, "divine_giant"));

    private GiantEntityRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
