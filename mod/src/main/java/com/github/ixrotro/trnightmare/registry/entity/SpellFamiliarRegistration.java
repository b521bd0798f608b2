/*
 * Registers one entity type under the trnightmare namespace and supplies its default attributes.
 * register must be called with the mod event bus. It attaches the deferred register, so FAMILIAR
 * is bound during the registry events, and it adds the attribute listener, which reads FAMILIAR
 * only when that later event fires.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.feature.spellcraft.SpellFamiliarEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpellFamiliarRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Hitbox 0.8 wide and 1.0 tall, tracked by clients within 10 chunks. The supplier runs only
     * when the entity-type registry event fires, not at class load.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpellFamiliarEntity>> FAMILIAR =
            ENTITIES.register("spell_familiar", () -> EntityType.Builder
                    .<SpellFamiliarEntity>of(SpellFamiliarEntity::new, MobCategory.MISC)
                    .sized(0.8f, 1.0f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "spell_familiar").toString()));

    private SpellFamiliarRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(SpellFamiliarRegistration::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(FAMILIAR.get(), SpellFamiliarEntity.createAttributes().build());
    }
}
