/*
 * Registers three songbird entity types that share one builder and one entity class, supplies
 * their default attributes, and maps an integer kind to one of the types. The mod event bus has to
 * be passed to register so that the deferred register fills the holders and the attribute listener
 * is added. The holders' get, and type which calls it, only return a value after that registration
 * has run.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.persephone.SongbirdEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types and attributes for Persephone's songbirds — Bessie, Drummie
 * and Paddie.
 */
public final class PersephoneRegistration {

    private PersephoneRegistration() {}

    /**
     * The entries are built only when the bus fires the registry event, not when this class loads.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Each call produces a separate fire-immune MISC type, 0.5 wide and 0.55 high with eyes at
     * 0.4, tracked within 8 chunks and updated every 2 ticks. The path only forms the string key
     * passed to build.
     */
    private static EntityType<SongbirdEntity> songbird(String path) {
        return EntityType.Builder.<SongbirdEntity>of(SongbirdEntity::new, MobCategory.MISC)
                .sized(0.5f, 0.55f)
                .eyeHeight(0.4f)
                .fireImmune()
                .clientTrackingRange(8)
                .updateInterval(2)
                .build(ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString());
    }

    public static final DeferredHolder<EntityType<?>, EntityType<SongbirdEntity>> BESSIE =
            ENTITIES.register("bessie", () -> songbird("bessie"));
    public static final DeferredHolder<EntityType<?>, EntityType<SongbirdEntity>> DRUMMIE =
            ENTITIES.register("drummie", () -> songbird("drummie"));
    public static final DeferredHolder<EntityType<?>, EntityType<SongbirdEntity>> PADDIE =
            ENTITIES.register("paddie", () -> songbird("paddie"));

    /** Songbird kind → entity type; unknown kinds fall back to Bessie. */
    public static EntityType<SongbirdEntity> type(int kind) {
        // Kind 1 gives Drummie and 2 gives Paddie; 0, negatives and anything above 2 all give
        // Bessie.
        return switch (kind) {
            case 1  -> DRUMMIE.get();
            case 2  -> PADDIE.get();
            default -> BESSIE.get();
        };
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(PersephoneRegistration::attributes);
    }

    /**
     * Each type gets its own attribute set, built fresh from the same createAttributes, so all
     * three share stats.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(BESSIE.get(),  SongbirdEntity.createAttributes().build());
        event.put(DRUMMIE.get(), SongbirdEntity.createAttributes().build());
        event.put(PADDIE.get(),  SongbirdEntity.createAttributes().build());
    }
}
