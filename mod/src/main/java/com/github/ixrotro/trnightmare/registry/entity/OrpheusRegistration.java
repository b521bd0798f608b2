/*
 * Registers the Howling Note projectile entity type under the trnightmare namespace through a
 * deferred register. The entity type is only created once register(IEventBus) attaches the
 * register to the mod bus, so HOWLING_NOTE cannot be resolved before registry events run.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.orpheus.HowlingNoteEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity types of the Orpheus ultimate skill: the Howling Note projectiles. */
public final class OrpheusRegistration {

    private OrpheusRegistration() {
    }

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Builds a 0.5 by 0.5 block hitbox that clients track within 8 chunks and that syncs every
     * tick. fireImmune keeps notes from burning, and noSave keeps them out of saved chunks, so
     * they vanish when unloaded.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HowlingNoteEntity>> HOWLING_NOTE =
            ENTITIES.register("howling_note",
                    () -> EntityType.Builder.<HowlingNoteEntity>of(HowlingNoteEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .fireImmune()
                            .noSave()
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "howling_note").toString()));

    /** Adds the register to the mod bus (called by the mod setup). */
    public static void register(IEventBus modBus) {
        // Must run while the mod is being constructed, before the registry events fire; otherwise
        // HOWLING_NOTE is never filled.
        ENTITIES.register(modBus);
    }
}
