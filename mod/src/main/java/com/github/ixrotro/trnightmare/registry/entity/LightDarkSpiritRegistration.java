/*
 * Registers four spirit types: a stag and an owl as the light and dark medium forms, and two
 * greater types that share one class. Callers pick a type by polarity through medium(dark) and
 * greater(dark) rather than naming the holders. register(modEventBus) attaches the register and
 * two listeners. One gives attributes to all four types, the other gives ground spawn placements
 * to the two medium forms only.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.spirit.GreaterElementSpiritEntity;
import com.github.ixrotro.trnightmare.entity.spirit.MediumElementSpiritEntity;
import com.github.ixrotro.trnightmare.entity.spirit.SpiritOwlEntity;
import com.github.ixrotro.trnightmare.entity.spirit.SpiritStagEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The light and dark element spirits: a stag and an owl as the medium
 * spirits, and a greater spirit of each polarity.
 */
public final class LightDarkSpiritRegistration {

    private LightDarkSpiritRegistration() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Field names follow polarity, not the animal: MEDIUM_LIGHT is the stag, registered as
     * "spirit_stag".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritStagEntity>> MEDIUM_LIGHT =
            ENTITIES.register("spirit_stag", () -> EntityType.Builder
                    .of(SpiritStagEntity::new, MobCategory.CREATURE)
                    .sized(1.1F, 2.0F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "spirit_stag").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<SpiritOwlEntity>> MEDIUM_DARK =
            ENTITIES.register("spirit_owl", () -> EntityType.Builder
                    .of(SpiritOwlEntity::new, MobCategory.CREATURE)
                    .sized(0.9F, 1.1F)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "spirit_owl").toString()));

    /**
     * Both greater holders come from greater(String), so they differ only in registry id. The
     * boolean overload below picks between them.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreaterElementSpiritEntity>> GREATER_LIGHT =
            greater("greater_light_spirit");

    public static final DeferredHolder<EntityType<?>, EntityType<GreaterElementSpiritEntity>> GREATER_DARK =
            greater("greater_dark_spirit");

    /**
     * Both ids get the same class, category, box and tracking range. The id becomes both the
     * registry name and the build string, e.g. "greater_dark_spirit" gives
     * "trnightmare:greater_dark_spirit".
     */
    private static DeferredHolder<EntityType<?>, EntityType<GreaterElementSpiritEntity>> greater(String id) {
        return ENTITIES.register(id, () -> EntityType.Builder
                .of(GreaterElementSpiritEntity::new, MobCategory.CREATURE)
                .sized(1.5F, 2.6F)
                .clientTrackingRange(12)
                .build(ResourceLocation.fromNamespaceAndPath("trnightmare", id).toString()));
    }

    /**
     * The medium spirit variant for light/dark polarity.
     */
    public static EntityType<? extends MediumElementSpiritEntity> medium(boolean dark) {
        // medium(true) returns the owl type and medium(false) the stag. get() fails if entity
        // registration has not yet bound the holder.
        return dark ? MEDIUM_DARK.get() : MEDIUM_LIGHT.get();
    }

    /**
     * The greater spirit variant for light/dark polarity.
     */
    public static EntityType<GreaterElementSpiritEntity> greater(boolean dark) {
        // greater(true) returns the "greater_dark_spirit" type and greater(false) the
        // "greater_light_spirit" one.
        return dark ? GREATER_DARK.get() : GREATER_LIGHT.get();
    }

    public static void register(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
        modEventBus.addListener(LightDarkSpiritRegistration::attributes);
        modEventBus.addListener(LightDarkSpiritRegistration::placements);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(MEDIUM_LIGHT.get(), SpiritStagEntity.createAttributes().build());
        event.put(MEDIUM_DARK.get(), SpiritOwlEntity.createAttributes().build());
        event.put(GREATER_LIGHT.get(), GreaterElementSpiritEntity.createAttributes().build());
        // Both greater types use GreaterElementSpiritEntity's attributes, built separately so each
        // type has its own instance.
        event.put(GREATER_DARK.get(), GreaterElementSpiritEntity.createAttributes().build());
    }

    /**
     * Only the medium forms get placements: on the ground, at the height of the topmost
     * motion-blocking non-leaf block, gated by the standard mob spawn check. REPLACE overrides any
     * placement already registered for the type.
     */
    private static void placements(RegisterSpawnPlacementsEvent event) {
        event.register(MEDIUM_LIGHT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(MEDIUM_DARK.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
