/*
 * Registers one entity type per sleigh familiar kind, all using the same SleighFamiliarEntity
 * constructor and differing only in id and hitbox size. type and kindOf convert between kinds and
 * types. The holders are created by the private register helper as the class initialises. The
 * public register must still receive the mod bus so that the deferred register fills them and the
 * attribute listener is added.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.sleighbeggy.SleighFamiliarEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types and attributes for the sleigh familiars, one per
 * {@link SleighFamiliarEntity.Kind}.
 */
public final class SleighFamiliarRegistration {

    private SleighFamiliarRegistration() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * The id is "sleigh_" followed by kind.id(). The supplier captures w and h as hitbox width and
     * height and runs only when the registry is populated, so the builder is not invoked at class
     * load.
     */
    private static DeferredHolder<EntityType<?>, EntityType<SleighFamiliarEntity>> register(
            SleighFamiliarEntity.Kind kind, float w, float h) {
        String id = "sleigh_" + kind.id();
        return ENTITIES.register(id, () -> EntityType.Builder
                .<SleighFamiliarEntity>of(SleighFamiliarEntity::new, MobCategory.CREATURE)
                .sized(w, h)
                .clientTrackingRange(10)
                .build(ResourceLocation.fromNamespaceAndPath("trnightmare", id).toString()));
    }

    /**
     * Ruth gets the largest box at 0.95 by 1.5, the fire spirit 0.6 by 1.3, and the wyrmling a 0.8
     * cube.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SleighFamiliarEntity>> RUTH =
            register(SleighFamiliarEntity.Kind.RUTH, 0.95f, 1.5f);
    public static final DeferredHolder<EntityType<?>, EntityType<SleighFamiliarEntity>> FIRE_SPIRIT =
            register(SleighFamiliarEntity.Kind.FIRE_SPIRIT, 0.6f, 1.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<SleighFamiliarEntity>> WYRMLING =
            register(SleighFamiliarEntity.Kind.WYRMLING, 0.8f, 0.8f);

    /**
     * The switch covers each Kind constant with no default, so a new kind without a case here
     * stops the code from compiling.
     */
    public static EntityType<SleighFamiliarEntity> type(SleighFamiliarEntity.Kind kind) {
        return switch (kind) {
            case RUTH -> RUTH.get();
            case FIRE_SPIRIT -> FIRE_SPIRIT.get();
            case WYRMLING -> WYRMLING.get();
        };
    }

    /**
     * Compares by identity against the registered types. Any other type, including ones unrelated
     * to the familiars, yields RUTH.
     */
    public static SleighFamiliarEntity.Kind kindOf(EntityType<?> type) {
        if (type == FIRE_SPIRIT.get()) return SleighFamiliarEntity.Kind.FIRE_SPIRIT;
        if (type == WYRMLING.get()) return SleighFamiliarEntity.Kind.WYRMLING;
        return SleighFamiliarEntity.Kind.RUTH;
    }

    /**
     * Must get the mod event bus; the holders stay unbound and get fails until the register has
     * been attached.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(SleighFamiliarRegistration::attributes);
    }

    /**
     * All three types receive identical attributes, each built fresh from the same
     * createAttributes.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(RUTH.get(), SleighFamiliarEntity.createAttributes().build());
        event.put(FIRE_SPIRIT.get(), SleighFamiliarEntity.createAttributes().build());
        event.put(WYRMLING.get(), SleighFamiliarEntity.createAttributes().build());
    }
}
