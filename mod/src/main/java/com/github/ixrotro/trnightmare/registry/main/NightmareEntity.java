/*
 * Registers the mod's projectile and effect entity types through one deferred register on the
 * entity-type registry under the trnightmare namespace. Each constant hands the register a
 * supplier that builds its type with EntityType.Builder; the supplier runs only when the register
 * fires during the registry event, and only after that can the holder give the type.
 * register(eventBus) has to be called on the mod event bus before that event, and calling it loads
 * the class, which fills every constant first. All nine types use MobCategory.MISC and a one-tick
 * update interval, and differ in hitbox size, tracking range and velocity syncing.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.entity.barrier.BlackFlashEntity;
import com.github.ixrotro.trnightmare.main.entity.barrier.FissionBreakEntity;
import com.github.ixrotro.trnightmare.main.entity.beam.DarkRayProjectile;
import com.github.ixrotro.trnightmare.main.entity.beam.DeterminationRayProjectile;
import com.github.ixrotro.trnightmare.main.entity.beam.GasterRayProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.BouncingAuraBulletProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.JudgmentCutterProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.WhiteFireBallProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.WhiteFireProjectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NightmareEntity {

    /**
     * Paths passed to register below become ids such as trnightmare:dark_ray. New entries cannot
     * be added once register(eventBus) has attached this register and the event has fired.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Builds the same trnightmare:<path> string that register gives the entry, as the id string
     * build() takes. Each call below passes the matching path, so "gaster_ray" gives
     * "trnightmare:gaster_ray".
     */
    private static String entityId(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * sized takes width then height in blocks. clientTrackingRange is in chunks, so 64 means
     * clients within 64 × 16 = 1024 blocks are sent the entity. updateInterval(1) syncs position
     * every tick, and the true flag also sends motion to clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DeterminationRayProjectile>> DETERMINATION_RAY =
            ENTITY_TYPES.register("determination_ray",
                    () -> EntityType.Builder.<DeterminationRayProjectile>of(DeterminationRayProjectile::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("determination_ray")));

    public static final DeferredHolder<EntityType<?>, EntityType<DarkRayProjectile>> DARK_RAY =
            ENTITY_TYPES.register("dark_ray",
                    () -> EntityType.Builder.<DarkRayProjectile>of(DarkRayProjectile::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("dark_ray")));
    public static final DeferredHolder<EntityType<?>, EntityType<GasterRayProjectile>> GASTER_RAY =
            ENTITY_TYPES.register("gaster_ray",
                    () -> EntityType.Builder.<GasterRayProjectile>of(GasterRayProjectile::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("gaster_ray")));
    /**
     * The hitbox is 3 blocks wide and tall, against 0.5 for the rays above; the other settings
     * match them.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JudgmentCutterProjectile>> JUDGMENT_CUTTER =
            ENTITY_TYPES.register("judgment_cutter",
                    () -> EntityType.Builder.<JudgmentCutterProjectile>of(JudgmentCutterProjectile::new, MobCategory.MISC)
                            .sized(3.0F, 3.0F)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("judgment_cutter")));
    public static final DeferredHolder<EntityType<?>, EntityType<WhiteFireProjectile>> WHITE_BOLT =
            ENTITY_TYPES.register("white_bolt",
                    () -> EntityType.Builder.<WhiteFireProjectile>of(WhiteFireProjectile::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("white_bolt")));
    /**
     * Same settings as white_bolt apart from a 2.5-block hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WhiteFireBallProjectile>> WHITE_FIREBALL =
            ENTITY_TYPES.register("white_fireball",
                    () -> EntityType.Builder.<WhiteFireBallProjectile>of(WhiteFireBallProjectile::new, MobCategory.MISC)
                            .sized(2.5F, 2.5F)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("white_fireball")));

    public static final DeferredHolder<EntityType<?>, EntityType<BlackFlashEntity>> BLACK_FLASH =
            ENTITY_TYPES.register("black_flash",
                    () -> EntityType.Builder.<BlackFlashEntity>of(BlackFlashEntity::new, MobCategory.MISC)
                            .sized(1.0F, 1.0F)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("black_flash")));

    /**
     * Differs from all the others: 6 blocks wide and 56 tall, tracked out to 128 × 16 = 2048
     * blocks, and with velocity updates off, so clients get its position but no motion from the
     * server.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FissionBreakEntity>> FISSION_BREAK =
            ENTITY_TYPES.register("fission_break",
                    () -> EntityType.Builder.<FissionBreakEntity>of(FissionBreakEntity::new, MobCategory.MISC)
                            .sized(6.0F, 56.0F)
                            .clientTrackingRange(128)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(false)
                            .build(entityId("fission_break")));

    /**
     * The smallest hitbox here, 0.4 blocks on each side.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BouncingAuraBulletProjectile>> BOUNCING_AURA_BULLET =
            ENTITY_TYPES.register("bouncing_aura_bullet",
                    () -> EntityType.Builder.<BouncingAuraBulletProjectile>of(BouncingAuraBulletProjectile::new, MobCategory.MISC)
                            .sized(0.4F, 0.4F)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("bouncing_aura_bullet")));

    /**
     * Call this once during mod construction, since a DeferredRegister attached to a second event
     * bus throws. As a static method it cannot run until the class is initialized, so every field
     * above has already queued its supplier.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
