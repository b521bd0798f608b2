/*
 * Declares the mod's entity types on one NeoForge DeferredRegister bound to the trnightmare
 * namespace, and exposes each as a static DeferredHolder that other code resolves once
 * registration has run. Each entry pairs a registry path with a supplier. The supplier builds an
 * EntityType from a constructor reference or lambda, a MobCategory, a hitbox size and network
 * tracking settings. It runs when the register's registry event fires, not when the class loads.
 * Two helpers turn a path into a namespaced id string for the builder, and humanoid() gives the
 * nine angel, fallen and phantom mobs one shared profile. register() attaches the deferred entries
 * to the mod event bus and then passes the same bus to many sibling registration classes in a
 * fixed order.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileShopkeeperEntity;
import com.github.ixrotro.trnightmare.entity.akashic.StarKingVesselEntity;
import com.github.ixrotro.trnightmare.entity.angel.ArchAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.ArchFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.ArchPhantomEntity;
import com.github.ixrotro.trnightmare.entity.angel.CherubEntity;
import com.github.ixrotro.trnightmare.entity.angel.FallenCherubEntity;
import com.github.ixrotro.trnightmare.entity.angel.GreaterAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.GreaterFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.GreaterPhantomEntity;
import com.github.ixrotro.trnightmare.entity.angel.LesserAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.LesserFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.LesserPhantomEntity;
import com.github.ixrotro.trnightmare.entity.angel.StaffOfficerEntity;
import com.github.ixrotro.trnightmare.entity.barrier.FissionBreakEntity;
import com.github.ixrotro.trnightmare.entity.imitator.StageCrewEntity;
import com.github.ixrotro.trnightmare.entity.projection.MindProjectionAvatarEntity;
import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageEntity;
import com.github.ixrotro.trnightmare.entity.projection.ProjectionGlassFrameEntity;
import com.github.ixrotro.trnightmare.entity.vanity.EgoIncarnateEntity;
import com.github.ixrotro.trnightmare.feature.dragon.form.PlayerDragonPart;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftProjectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom entity types registry for DeferredRegister. */
public final class NightmareEntityTypes {
    /**
     * The register behind every holder in this class. The namespace given here prefixes each path
     * passed to ENTITY_TYPES.register, so "dark_ray" becomes trnightmare:dark_ray. Entries reach
     * the game registry only after register() attaches this object to the mod event bus. NeoForge
     * rejects entries added after the entity-type registry event has fired, and calling get() on a
     * holder before that event fails because the holder is still unbound.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Returns the "namespace:path" string that EntityType.Builder.build takes as the type's id;
     * for example, "judgment_cutter" gives "trnightmare:judgment_cutter". In every entry that
     * calls it, the path is the same one given to ENTITY_TYPES.register, so the builder id and the
     * registry name agree. If one is changed without the other, they drift apart.
     */
    private static String entityId(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * Sets the pattern for the small, per-tick entries in this first block. It has a 0.5 by 0.5
     * block box and a client tracking range of 64 chunks, which is 64 × 16 = 1024 blocks before
     * server-side limits such as view distance cut it down. Its position is sent every tick, and
     * velocity is sent with it, so clients receive its motion as well as its position.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DeterminationRayProjectile>> DETERMINATION_RAY =
            ENTITY_TYPES.register("determination_ray",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DeterminationRayProjectile>of(com.github.ixrotro.trnightmare.entity.beam.DeterminationRayProjectile::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("determination_ray")));

    /**
     * Uses the same settings as DETERMINATION_RAY. DarkRayProjectile also backs DARKNESS_CANNON
     * further down, so one constructor serves two registered types with different boxes and
     * intervals. Code that tells them apart must compare getType() against the specific holder,
     * not the class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DarkRayProjectile>> DARK_RAY =
            ENTITY_TYPES.register("dark_ray",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DarkRayProjectile>of(com.github.ixrotro.trnightmare.entity.beam.DarkRayProjectile::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("dark_ray")));

    /**
     * Uses the same builder chain as the two rays above; only the class and the id differ.
     * Changing the shared tracking values therefore means editing each of these entries
     * separately, because no helper is shared here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.GasterRayProjectile>> GASTER_RAY =
            ENTITY_TYPES.register("gaster_ray",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.GasterRayProjectile>of(com.github.ixrotro.trnightmare.entity.beam.GasterRayProjectile::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("gaster_ray")));

    /**
     * Has a nearly point-sized 0.1-block box and half the rays' tracking range: 32 chunks, or 512
     * blocks. It still updates every tick with velocity. With a footprint this small, vanilla
     * box-overlap queries against the entity cover almost no space around its position.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.MeltingSolarBeamProjectile>> MELTING_SOLAR_BEAM =
            ENTITY_TYPES.register("melting_solar_beam",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.MeltingSolarBeamProjectile>of(
                            com.github.ixrotro.trnightmare.entity.beam.MeltingSolarBeamProjectile::new, MobCategory.MISC)
                            .sized(0.1f, 0.1f)
                            .clientTrackingRange(32)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("melting_solar_beam")));

    /**
     * Has a large 3 by 3 box; ABSOLUTE_END_CROSS below uses the same size. The width applies to
     * both horizontal axes, so the box spans 1.5 blocks either side of the entity's x and z and
     * runs from its y up to y + 3. Tracking and per-tick velocity sync match the rays.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.projectile.JudgmentCutterProjectile>> JUDGMENT_CUTTER =
            ENTITY_TYPES.register("judgment_cutter",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.projectile.JudgmentCutterProjectile>of(
                            com.github.ixrotro.trnightmare.entity.projectile.JudgmentCutterProjectile::new, MobCategory.MISC)
                            .sized(3.0f, 3.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("judgment_cutter")));

    /**
     * Registered under "white_bolt" but built from WhiteFireProjectile. The id, not the class
     * name, is what saved entity data and the summon command refer to, so renaming the class
     * leaves existing worlds unaffected, while renaming the id does not.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.projectile.WhiteFireProjectile>> WHITE_BOLT =
            ENTITY_TYPES.register("white_bolt",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.projectile.WhiteFireProjectile>of(
                            com.github.ixrotro.trnightmare.entity.projectile.WhiteFireProjectile::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("white_bolt")));

    /**
     * Uses a separate class with a 2.5-block cube box, five times the 0.5-block width of
     * WHITE_BOLT. Apart from size, its tracking range, update interval and velocity sync match the
     * bolt.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.projectile.WhiteFireBallProjectile>> WHITE_FIREBALL =
            ENTITY_TYPES.register("white_fireball",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.projectile.WhiteFireBallProjectile>of(
                            com.github.ixrotro.trnightmare.entity.projectile.WhiteFireBallProjectile::new, MobCategory.MISC)
                            .sized(2.5f, 2.5f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("white_fireball")));

    /**
     * Has a 0.4-block box, slightly smaller than the rays'. Because updateInterval(1) and velocity
     * syncing are both on, any change in its motion reaches clients on the next tick rather than
     * after a longer interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.projectile.BouncingAuraBulletProjectile>> BOUNCING_AURA_BULLET =
            ENTITY_TYPES.register("bouncing_aura_bullet",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.projectile.BouncingAuraBulletProjectile>of(
                            com.github.ixrotro.trnightmare.entity.projectile.BouncingAuraBulletProjectile::new, MobCategory.MISC)
                            .sized(0.4f, 0.4f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("bouncing_aura_bullet")));

    /**
     * Has a one-block cube box, 64-chunk tracking, per-tick updates and velocity sync. These are
     * the same network settings as the projectiles above, even though the class comes from the
     * barrier package.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.barrier.BlackFlashEntity>> BLACK_FLASH =
            ENTITY_TYPES.register("black_flash",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.barrier.BlackFlashEntity>of(
                            com.github.ixrotro.trnightmare.entity.barrier.BlackFlashEntity::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("black_flash")));

    /**
     * Has a quarter-block box and the first use of setShouldReceiveVelocityUpdates(false), a
     * NeoForge builder option. The server still sends its position every tick but leaves motion
     * out of those updates, so clients see it move only through position corrections.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.barrier.StasisAirWallEntity>> STASIS_AIR_WALL =
            ENTITY_TYPES.register("stasis_air_wall",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.barrier.StasisAirWallEntity>of(
                            com.github.ixrotro.trnightmare.entity.barrier.StasisAirWallEntity::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(false)
                            .build(entityId("stasis_air_wall")));

    // Player dragon form segments (non-summonable; the factory creates no instance)
    public static final DeferredHolder<EntityType<?>, EntityType<PlayerDragonPart>> PLAYER_DRAGON_PART =
            ENTITY_TYPES.register("player_dragon_part",
                    () -> EntityType.Builder.<PlayerDragonPart>of(
                            (EntityType<PlayerDragonPart> type, Level level) -> null, MobCategory.MISC)
                            .sized(0.1f, 0.1f)
                            .noSave()
                            .noSummon()
                            .build(entityId("player_dragon_part")));

    /**
     * The tallest box in this class: 6 wide and 56 high, running from the entity's y to 56 blocks
     * above it and 3 blocks either side horizontally. Its tracking range of 128 chunks, or 2048
     * blocks, keeps it sent to distant players up to the server's own limits. Velocity is not
     * synced.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FissionBreakEntity>> FISSION_BREAK =
            ENTITY_TYPES.register("fission_break",
                    () -> EntityType.Builder.<FissionBreakEntity>of(
                            FissionBreakEntity::new, MobCategory.MISC)
                            .sized(6.0f, 56.0f)
                            .clientTrackingRange(128)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(false)
                            .build(entityId("fission_break")));

    /**
     * Has a one-block box, per-tick position updates and no velocity. The three projection types
     * differ mainly in size and in whether motion is synced, so check all three when changing one.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ProjectionGlassFrameEntity>> PROJECTION_GLASS_FRAME =
            ENTITY_TYPES.register("projection_glass_frame",
                    () -> EntityType.Builder.<ProjectionGlassFrameEntity>of(
                            ProjectionGlassFrameEntity::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(false)
                            .build(entityId("projection_glass_frame")));

    /**
     * Its 0.6 by 1.8 box with a 1.62 eye height matches the vanilla player's standing size. The
     * explicit eyeHeight replaces the builder's default of 85 percent of the height, which would
     * give 0.85 × 1.8 = 1.53. Velocity is left out, as with the glass frame.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ProjectionAfterimageEntity>> PROJECTION_AFTERIMAGE =
            ENTITY_TYPES.register("projection_afterimage",
                    () -> EntityType.Builder.<ProjectionAfterimageEntity>of(
                            ProjectionAfterimageEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.8f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(false)
                            .build(entityId("projection_afterimage")));

    /**
     * Has the same player-sized box and eye height as the afterimage, but velocity is synced. This
     * makes it the only one of the three projection types whose motion reaches clients directly,
     * not just through position packets.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MindProjectionAvatarEntity>> MIND_PROJECTION_AVATAR =
            ENTITY_TYPES.register("mind_projection_avatar",
                    () -> EntityType.Builder.<MindProjectionAvatarEntity>of(
                            MindProjectionAvatarEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.8f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("mind_projection_avatar")));

    /**
     * Its 0.6 by 1.95 box is the height vanilla uses for zombies and villagers. It keeps the
     * player's 1.62 eye height rather than the default 0.85 × 1.95 ≈ 1.66, so the eyes sit about
     * 0.04 blocks lower than the builder would place them. Tracking is per tick with velocity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StarKingVesselEntity>> STAR_KING_VESSEL =
            ENTITY_TYPES.register("star_king_vessel",
                    () -> EntityType.Builder.<StarKingVesselEntity>of(
                            StarKingVesselEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.95f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("star_king_vessel")));

    /**
     * Has the same 0.6 by 1.95 body and 1.62 eye height as the vessel, but velocity updates are
     * off. Like the stasis wall, its movement reaches clients only through per-tick position
     * packets. Its class is imported from an ability package rather than an entity package.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DomicileShopkeeperEntity>> DOMICILE_SHOPKEEPER =
            ENTITY_TYPES.register("domicile_shopkeeper",
                    () -> EntityType.Builder.<DomicileShopkeeperEntity>of(
                            DomicileShopkeeperEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.95f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(false)
                            .build(entityId("domicile_shopkeeper")));

    /**
     * Sized and tracked exactly like STAR_KING_VESSEL, including velocity sync. EGO_INCARNATE
     * below repeats the same values, so keeping these humanoid-sized types aligned means editing
     * each entry by hand.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StageCrewEntity>> STAGE_CREW =
            ENTITY_TYPES.register("stage_crew",
                    () -> EntityType.Builder.<StageCrewEntity>of(
                            StageCrewEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.95f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("stage_crew")));

    /**
     * Luzbel's Incarnate Ego, sized like the vessel and stage crew.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EgoIncarnateEntity>> EGO_INCARNATE =
            ENTITY_TYPES.register("ego_incarnate",
                    () -> EntityType.Builder.<EgoIncarnateEntity>of(
                            EgoIncarnateEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.95f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("ego_incarnate")));

    /**
     * Cutter-style cross, tracked like JUDGMENT_CUTTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.projectile.AbsoluteEndCrossProjectile>> ABSOLUTE_END_CROSS =
            ENTITY_TYPES.register("absolute_end_cross",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.projectile.AbsoluteEndCrossProjectile>of(
                            com.github.ixrotro.trnightmare.entity.projectile.AbsoluteEndCrossProjectile::new, MobCategory.MISC)
                            .sized(3.0f, 3.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .setShouldReceiveVelocityUpdates(true)
                            .build(entityId("absolute_end_cross")));

    // --- Angel, fallen and phantom mobs ---

    private static String key(String path) {
        // Produces the same kind of string as entityId; for example, "lesser_angel" gives
        // "trnightmare:lesser_angel". Only humanoid() calls it, and each caller passes the same
        // path it registers under, so builder id and registry name match for all nine mobs.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * Builds one type with a fixed profile but does not register it. The profile is the MONSTER
     * category, a 0.6 by 1.95 box and a 10-chunk (160-block) tracking range. Update interval,
     * velocity syncing and eye height stay at builder defaults, so these mobs get 0.85 × 1.95 ≈
     * 1.66 eyes and less frequent position packets than the per-tick entries. Each call returns a
     * new EntityType, and callers invoke it only from inside their register suppliers.
     */
    private static <E extends net.minecraft.world.entity.Entity> EntityType<E> humanoid(
            EntityType.EntityFactory<E> factory, String path) {
        // MONSTER appears only here; every other entry in this class uses MISC. That places these
        // nine types in the monster category, which vanilla uses for its monster spawn cap and
        // category-based spawning rules.
        return EntityType.Builder.<E>of(factory, MobCategory.MONSTER)
                .sized(0.6f, 1.95f)
                .clientTrackingRange(10)
                .build(key(path));
    }

    /**
     * The first of nine tiered mobs built through humanoid(). The lambda defers the build until
     * the register asks for the value, and the path string appears twice, once for the registry
     * name and once for the builder id, so both copies must be edited together.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LesserAngelEntity>> LESSER_ANGEL =
            ENTITY_TYPES.register("lesser_angel", () -> humanoid(LesserAngelEntity::new, "lesser_angel"));
    /**
     * Same profile as LESSER_ANGEL. Nothing in these registrations sets tiers apart, so any size
     * or tracking difference between tiers would need its own builder chain instead of humanoid().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreaterAngelEntity>> GREATER_ANGEL =
            ENTITY_TYPES.register("greater_angel", () -> humanoid(GreaterAngelEntity::new, "greater_angel"));
    /**
     * Each holder here is independent. Nothing in the registration links the arch tier to any
     * other type; the shared helper only shares size, category and tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchAngelEntity>> ARCH_ANGEL =
            ENTITY_TYPES.register("arch_angel", () -> humanoid(ArchAngelEntity::new, "arch_angel"));

    /**
     * The fallen line repeats the angels' three-tier pattern and profile. Being MONSTER, these
     * count in the same spawn category as the angels and phantoms.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LesserFallenEntity>> LESSER_FALLEN =
            ENTITY_TYPES.register("lesser_fallen", () -> humanoid(LesserFallenEntity::new, "lesser_fallen"));
    /**
     * Same helper, same 0.6 by 1.95 box and 10-chunk range as the rest of the line.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreaterFallenEntity>> GREATER_FALLEN =
            ENTITY_TYPES.register("greater_fallen", () -> humanoid(GreaterFallenEntity::new, "greater_fallen"));
    /**
     * Same profile again; only the constructor reference and the repeated path string change.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchFallenEntity>> ARCH_FALLEN =
            ENTITY_TYPES.register("arch_fallen", () -> humanoid(ArchFallenEntity::new, "arch_fallen"));

    /**
     * The phantom line is the third set of three. As elsewhere in this block, the id string is
     * written once for register and once for humanoid, and the two must stay identical.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LesserPhantomEntity>> LESSER_PHANTOM =
            ENTITY_TYPES.register("lesser_phantom", () -> humanoid(LesserPhantomEntity::new, "lesser_phantom"));
    /**
     * Same humanoid profile as the other tiers.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreaterPhantomEntity>> GREATER_PHANTOM =
            ENTITY_TYPES.register("greater_phantom", () -> humanoid(GreaterPhantomEntity::new, "greater_phantom"));
    /**
     * Same humanoid profile; the class is imported at the top like the rest of the tiered mobs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchPhantomEntity>> ARCH_PHANTOM =
            ENTITY_TYPES.register("arch_phantom", () -> humanoid(ArchPhantomEntity::new, "arch_phantom"));

    /** Final tiers of the three lines; the arch tiers ascend into them. */
    public static final DeferredHolder<EntityType<?>, EntityType<CherubEntity>> CHERUB =
            ENTITY_TYPES.register("cherub", () -> humanoid(CherubEntity::new, "cherub"));
    /**
     * Built through humanoid() like the tiers above, so it shares their MONSTER category and 0.6
     * by 1.95 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FallenCherubEntity>> FALLEN_CHERUB =
            ENTITY_TYPES.register("fallen_cherub", () -> humanoid(FallenCherubEntity::new, "fallen_cherub"));
    /**
     * The last entry using humanoid(); the entries after it return to MISC and inline builder
     * chains.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StaffOfficerEntity>> STAFF_OFFICER =
            ENTITY_TYPES.register("staff_officer", () -> humanoid(StaffOfficerEntity::new, "staff_officer"));

    /**
     * The first of six entries with a 15 by 15 box: four mists and two black holes, the widest
     * boxes here, spanning 7.5 blocks either side and 15 blocks up. They use a lambda factory,
     * which behaves like a constructor reference, and leave update interval and velocity sync at
     * builder defaults. Their position packets are therefore less frequent than for the per-tick
     * entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.BeelzebuthMistProjectile>> BEELZEBUTH_MIST =
            ENTITY_TYPES.register("beelzebuth_mist",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.BeelzebuthMistProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.BeelzebuthMistProjectile(type, level), MobCategory.MISC)
                            .sized(15.0f, 15.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "beelzebuth_mist").toString()));

    /**
     * Same 15-block box and 64-chunk range. The id is built inline with ResourceLocation rather
     * than entityId, which yields the same "trnightmare:carnation_mist" form.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.CarnationMistProjectile>> CARNATION_MIST =
            ENTITY_TYPES.register("carnation_mist",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.CarnationMistProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.CarnationMistProjectile(type, level), MobCategory.MISC)
                            .sized(15.0f, 15.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "carnation_mist").toString()));

    /**
     * Vanity's hand mist, with the other mists' settings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.VanityMistProjectile>> VANITY_MIST =
            ENTITY_TYPES.register("vanity_mist",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.VanityMistProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.VanityMistProjectile(type, level), MobCategory.MISC)
                            .sized(15.0f, 15.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "vanity_mist").toString()));

    /**
     * Same mist profile: 15-block box, 64-chunk range, default interval and velocity handling.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.ScavengerMistProjectile>> SCAVENGER_MIST =
            ENTITY_TYPES.register("scavenger_mist",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.ScavengerMistProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.ScavengerMistProjectile(type, level), MobCategory.MISC)
                            .sized(15.0f, 15.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "scavenger_mist").toString()));

    /**
     * Shares the mists' 15-block box and defaults, so it is tracked no more often than they are
     * despite being a separate class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity>> BEELZEBUTH_BLACK_HOLE =
            ENTITY_TYPES.register("beelzebuth_black_hole",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity(type, level), MobCategory.MISC)
                            .sized(15.0f, 15.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "beelzebuth_black_hole").toString()));

    /**
     * Same 15-block profile as BEELZEBUTH_BLACK_HOLE. The two black holes differ here only in
     * class and id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DarkestVoidBlackHoleEntity>> DARKEST_VOID_BLACK_HOLE =
            ENTITY_TYPES.register("darkest_void_black_hole",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DarkestVoidBlackHoleEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.DarkestVoidBlackHoleEntity(type, level), MobCategory.MISC)
                            .sized(15.0f, 15.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "darkest_void_black_hole").toString()));

    /**
     * Uses a one-block box with the same default interval and velocity handling as the 15-block
     * entries above it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DarkestVoidProjectileEntity>> DARKEST_VOID_PROJECTILE =
            ENTITY_TYPES.register("darkest_void_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DarkestVoidProjectileEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.DarkestVoidProjectileEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "darkest_void_projectile").toString()));

    /**
     * Tracking range of 96 chunks, or 1536 blocks, with per-tick position updates. Velocity sync
     * is left at the builder default rather than set explicitly as in the first block.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpellcraftProjectile>> SPELLCRAFT_PROJECTILE =
            ENTITY_TYPES.register("spellcraft_projectile",
                    () -> EntityType.Builder.<SpellcraftProjectile>of(
                                    (type, level) -> new SpellcraftProjectile(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(96)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "spellcraft_projectile").toString()));
    /**
     * Sends position packets every 5 ticks, a quarter second at 20 ticks per second. This is the
     * slowest interval set explicitly in this class; the same 96-chunk range as the projectile
     * keeps both visible over the same distance.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftField>> SPELLCRAFT_FIELD =
            ENTITY_TYPES.register("spellcraft_field",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftField>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftField(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(96)
                            .updateInterval(5)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "spellcraft_field").toString()));

    /**
     * The field is HOLY_CANNON but the id is "holy_cannon_projectile". Saved data and commands use
     * the id, while Java code uses the field name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.HolyCannonProjectile>> HOLY_CANNON =
            ENTITY_TYPES.register("holy_cannon_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.HolyCannonProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.HolyCannonProjectile(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_cannon_projectile").toString()));

    /**
     * Reuses DarkRayProjectile under a second id. Here it has a 1-block box and default interval,
     * while DARK_RAY has a 0.5-block box with per-tick, velocity-synced updates. An instance takes
     * its size and tracking from whichever holder's type it was created with.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DarkRayProjectile>> DARKNESS_CANNON =
            ENTITY_TYPES.register("darkness_cannon_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DarkRayProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.DarkRayProjectile(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "darkness_cannon_projectile").toString()));

    /**
     * A one-block box and 64-chunk range with default update interval, matching the cannon entries
     * around it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.MeltStrikeProjectile>> MELT_STRIKE =
            ENTITY_TYPES.register("melt_strike_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.MeltStrikeProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.MeltStrikeProjectile(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "melt_strike_projectile").toString()));

    /**
     * Doubles the usual range to 128 chunks, or 2048 blocks, while keeping a one-block box and the
     * default update interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DragonBreakBeamProjectile>> DRAGON_BREAK_BEAM =
            ENTITY_TYPES.register("dragon_break_beam",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DragonBreakBeamProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.DragonBreakBeamProjectile(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(128)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_break_beam").toString()));

    /**
     * Same 128-chunk range and one-block box as DRAGON_BREAK_BEAM. The lambda sits at a shallower
     * indent than its neighbours, but the code is the same.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DragoNovaBeamEntity>> DRAGO_NOVA_BEAM =
            ENTITY_TYPES.register("drago_nova_beam",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DragoNovaBeamEntity>of(
                            (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.DragoNovaBeamEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(128)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "drago_nova_beam").toString()));

    /**
     * 128-chunk range like the beams above, plus per-tick position updates, so distant players get
     * its position every tick while it is in range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DrillBreakEntity>> DRILL_BREAK =
            ENTITY_TYPES.register("drill_break",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DrillBreakEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.DrillBreakEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(128)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "drill_break").toString()));

    /**
     * Tracking range of 160 chunks, or 160 × 16 = 2560 blocks, with per-tick updates on a
     * half-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity>> DEATH_STREAK =
            ENTITY_TYPES.register("death_streak",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(160)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "death_streak").toString()));

    /**
     * 256 chunks, or 4096 blocks, is the widest range in this class. Five entries use it: this
     * one, HELL_HOUND, CHASTIEFOL, DARRENHEART and BASQUIAS. Server view distance still bounds how
     * far it is actually sent.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.GravityCollapseEntity>> GRAVITY_COLLAPSE =
            ENTITY_TYPES.register("gravity_collapse",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.GravityCollapseEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.GravityCollapseEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(256)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gravity_collapse").toString()));

    /**
     * Registered as MISC rather than MONSTER, so it stays out of the monster spawn category. It
     * has a one-block box, 256-chunk range and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.hellhound.HellHoundEntity>> HELL_HOUND =
            ENTITY_TYPES.register("hell_hound",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.hellhound.HellHoundEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.hellhound.HellHoundEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(256)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "hell_hound").toString()));

    /**
     * Half-block box with the widest 256-chunk range and per-tick updates; DARRENHEART and
     * BASQUIAS below use the same three values.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolEntity>> CHASTIEFOL =
            ENTITY_TYPES.register("chastiefol",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(256)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "chastiefol").toString()));

    /**
     * Short 10-chunk (160-block) range with updates every 2 ticks, about ten position packets a
     * second. It is one of two entries with an explicit interval above 1.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.tusk.TuskStandEntity>> TUSK_STAND =
            ENTITY_TYPES.register("tusk_stand",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.tusk.TuskStandEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.tusk.TuskStandEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "tusk_stand").toString()));

    /**
     * Quarter-block box with an 8-chunk range, or 128 blocks, and per-tick updates. It is sent to
     * far fewer players than the stand's 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.tusk.TuskNailEntity>> TUSK_NAIL =
            ENTITY_TYPES.register("tusk_nail",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.tusk.TuskNailEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.tusk.TuskNailEntity(type, level), MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "tusk_nail").toString()));

    /**
     * Same half-block box, 256-chunk range and per-tick interval as CHASTIEFOL.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity>> DARRENHEART =
            ENTITY_TYPES.register("darrenheart",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(256)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "darrenheart").toString()));

    /**
     * Same settings as CHASTIEFOL and DARRENHEART, so the three stay in step only by being written
     * the same way.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity>> BASQUIAS =
            ENTITY_TYPES.register("basquias",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(256)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "basquias").toString()));

    /**
     * One-block box, 64-chunk range and per-tick updates. Velocity sync is left at the builder
     * default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.DragonHakiField>> DRAGON_HAKI_FIELD =
            ENTITY_TYPES.register("dragon_haki_field",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.DragonHakiField>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.DragonHakiField(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_haki_field").toString()));

    /**
     * A 0.1-block box with a 96-chunk (1536-block) range and per-tick updates, the same range as
     * the spellcraft entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.LimitEndEntity>> LIMIT_END =
            ENTITY_TYPES.register("limit_end",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.LimitEndEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.LimitEndEntity(type, level), MobCategory.MISC)
                            .sized(0.1f, 0.1f)
                            .clientTrackingRange(96)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "limit_end").toString()));

    /**
     * One-block box, 64-chunk range and per-tick updates, matching DRAGON_HAKI_FIELD.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.CleaveSlashEntity>> CLEAVE_SLASH =
            ENTITY_TYPES.register("cleave_slash",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.CleaveSlashEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.CleaveSlashEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "cleave_slash").toString()));

    /**
     * The field is JUDGE_PILLAR while the id and class use "judgement". No update interval is set,
     * so the default applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.spike.JudgementPillarEntity>> JUDGE_PILLAR =
            ENTITY_TYPES.register("judgement_pillar",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.spike.JudgementPillarEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.spike.JudgementPillarEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "judgement_pillar").toString()));



    /**
     * A 0.45-block box, slightly under half a block, with 64-chunk range and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity>> GATE_OF_BABYLON =
            ENTITY_TYPES.register("gate_of_babylon",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity(type, level), MobCategory.MISC)
                            .sized(0.45f, 0.45f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gate_of_babylon").toString()));

    /**
     * A 0.01-block box, the smallest in this class, so overlap queries against it cover almost
     * nothing beyond its position. It is still tracked per tick out to 64 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.mysticism.EnkiduChainEntity>> ENKIDU_CHAIN =
            ENTITY_TYPES.register("enkidu_chain",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.mysticism.EnkiduChainEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.mysticism.EnkiduChainEntity(type, level), MobCategory.MISC)
                            .sized(0.01f, 0.01f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "enkidu_chain").toString()));

    /**
     * Half-block box, 64-chunk range and per-tick updates. Its class comes from the same mysticism
     * package as the two entries above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.mysticism.NightmareFlyingWeaponProjectile>> NIGHTMARE_FLYING_WEAPON_PROJECTILE =
            ENTITY_TYPES.register("nightmare_flying_weapon_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.mysticism.NightmareFlyingWeaponProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.mysticism.NightmareFlyingWeaponProjectile(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nightmare_flying_weapon_projectile").toString()));

    /**
     * A 0.1-block box with per-tick updates, the same footprint as MELTING_SOLAR_BEAM but at the
     * 64-chunk range rather than 32.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.beam.EnumaElishBeamProjectile>> ENUMA_ELISH_BEAM =
            ENTITY_TYPES.register("enuma_elish_beam",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.beam.EnumaElishBeamProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.beam.EnumaElishBeamProjectile(type, level), MobCategory.MISC)
                            .sized(0.1f, 0.1f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "enuma_elish_beam").toString()));

    /**
     * Returns to a constructor reference instead of a lambda, with the id
     * "forbidden_blast_projectile". The update interval is left at its default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.projectile.ForbiddenProjectile>> FORBIDDEN_BLAST =
            ENTITY_TYPES.register("forbidden_blast_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.projectile.ForbiddenProjectile>of(com.github.ixrotro.trnightmare.entity.projectile.ForbiddenProjectile::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "forbidden_blast_projectile").toString()));


    /**
     * One-block box with default interval. NUCLEAR_FLAME_EFFECT below uses the same size but
     * updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.projectile.NuclearFlameProjectile>> NUCLEAR_FLAME =
            ENTITY_TYPES.register("nuclear_flame_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.projectile.NuclearFlameProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.projectile.NuclearFlameProjectile(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear_flame_projectile").toString()));

    /**
     * One-block box and 64-chunk range with the default interval, like NUCLEAR_FLAME.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.breath.ZombieBreathProjectile>> ZOMBIE_BREATH =
            ENTITY_TYPES.register("zombie_breath_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.breath.ZombieBreathProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.breath.ZombieBreathProjectile(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "zombie_breath_projectile").toString()));

    /**
     * Same one-block box as NUCLEAR_FLAME but with per-tick updates, so the two related types
     * reach clients at different rates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.mysticism.NuclearFlameEffectEntity>> NUCLEAR_FLAME_EFFECT =
            ENTITY_TYPES.register("nuclear_flame_effect",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.mysticism.NuclearFlameEffectEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.mysticism.NuclearFlameEffectEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear_flame_effect").toString()));

    /**
     * noSave() keeps instances out of saved chunk data, so they do not survive a chunk unload or a
     * restart. fireImmune() stops fire and lava damage to them. The range is a short 10 chunks, or
     * 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.flame.SunWheelVfxEntity>> SUN_WHEEL_VFX =
            ENTITY_TYPES.register("sun_wheel_vfx",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.flame.SunWheelVfxEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.flame.SunWheelVfxEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "sun_wheel_vfx").toString()));

    /**
     * Same noSave, fireImmune, 10-chunk and per-tick settings as SUN_WHEEL_VFX, so it is also lost
     * when its chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.flame.RedSunBeamEntity>> RED_SUN_BEAM =
            ENTITY_TYPES.register("red_sun_beam",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.flame.RedSunBeamEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.flame.RedSunBeamEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "red_sun_beam").toString()));

    /**
     * Same non-saved, fire-immune, 10-chunk profile as the two entries above it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.boundless.LimitlessVfxEntity>> LIMITLESS_VFX =
            ENTITY_TYPES.register("limitless_vfx",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.boundless.LimitlessVfxEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.boundless.LimitlessVfxEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "limitless_vfx").toString()));

    /**
     * Uses a 3-block cube box and, unlike the VFX entry just above, is saved with the chunk and
     * not marked fire-immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.boundless.BoundlessAoEntity>> BOUNDLESS_AO =
            ENTITY_TYPES.register("boundless_ao",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.boundless.BoundlessAoEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.boundless.BoundlessAoEntity(type, level), MobCategory.MISC)
                            .sized(3.0f, 3.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "boundless_ao").toString()));

    /**
     * A 1.2-block box. The three boundless types grow from 1.2 here to 1.6 for MURASAKI, with AO
     * the largest at 3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.boundless.BoundlessAkaEntity>> BOUNDLESS_AKA =
            ENTITY_TYPES.register("boundless_aka",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.boundless.BoundlessAkaEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.boundless.BoundlessAkaEntity(type, level), MobCategory.MISC)
                            .sized(1.2f, 1.2f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "boundless_aka").toString()));

    /**
     * A 1.6-block box with 64-chunk range and per-tick updates, like the other two boundless
     * types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.boundless.BoundlessMurasakiEntity>> BOUNDLESS_MURASAKI =
            ENTITY_TYPES.register("boundless_murasaki",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.boundless.BoundlessMurasakiEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.boundless.BoundlessMurasakiEntity(type, level), MobCategory.MISC)
                            .sized(1.6f, 1.6f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "boundless_murasaki").toString()));

    /**
     * noSave() and fireImmune() are chained on one line here, which behaves the same as separate
     * lines. The range is 8 chunks, or 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.AsrielFireballEntity>> ASRIEL_FIREBALL =
            ENTITY_TYPES.register("asriel_fireball",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.AsrielFireballEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.AsrielFireballEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .noSave().fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_fireball").toString()));

    /**
     * A 4-chunk range, only 64 blocks, the shortest in this class. Players further off are not
     * sent the entity at all. It is also neither saved nor hurt by fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.AsrielFireRainEntity>> ASRIEL_FIRE_RAIN =
            ENTITY_TYPES.register("asriel_fire_rain",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.AsrielFireRainEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.AsrielFireRainEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(4)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_fire_rain").toString()));

    /**
     * One-block box, non-saved and fire-immune, with a 10-chunk range and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.AsrielStarEntity>> ASRIEL_STAR =
            ENTITY_TYPES.register("asriel_star",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.AsrielStarEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.AsrielStarEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .noSave().fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_star").toString()));

    /**
     * Same settings as ASRIEL_STAR: one-block box, 10 chunks, no save, fire-immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.AsrielLightningEntity>> ASRIEL_LIGHTNING =
            ENTITY_TYPES.register("asriel_lightning",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.AsrielLightningEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.AsrielLightningEntity(type, level), MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .noSave().fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_lightning").toString()));

    /**
     * Half-block box with the 8-chunk range used by ASRIEL_FIREBALL, and likewise not saved.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.AsrielSmallStarEntity>> ASRIEL_SMALL_STAR =
            ENTITY_TYPES.register("asriel_small_star",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.AsrielSmallStarEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.AsrielSmallStarEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_small_star").toString()));

    /**
     * Half-block box, not saved, fire-immune, 8-chunk range and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.plant.VineTrapEntity>> VINE_TRAP =
            ENTITY_TYPES.register("vine_trap",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.plant.VineTrapEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.plant.VineTrapEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "vine_trap").toString()));

    /**
     * A 0.4-block box, the same size as BOUNCING_AURA_BULLET, but not saved and tracked only 8
     * chunks out.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.plant.FriendlinessPelletProjectile>> FRIENDLINESS_PELLET =
            ENTITY_TYPES.register("friendliness_pellet",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.plant.FriendlinessPelletProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.plant.FriendlinessPelletProjectile(type, level), MobCategory.MISC)
                            .sized(0.4f, 0.4f)
                            .noSave().fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "friendliness_pellet").toString()));

    /**
     * A thin box, 0.1 wide and 0.8 tall, so it extends 0.05 blocks either side horizontally and
     * 0.8 blocks up. It has a 32-chunk range and the default update interval, and it is saved
     * normally.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.projectile.DeterminationSlashProjectile>> DETERMINATION_SLASH =
            ENTITY_TYPES.register("determination_slash",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.projectile.DeterminationSlashProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.projectile.DeterminationSlashProjectile(type, level), MobCategory.MISC)
                            .sized(0.1f, 0.8f)
                            .clientTrackingRange(32)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "determination_slash").toString()));


    /**
     * Half-block box, not saved, fire-immune, with a 10-chunk range and per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.humansoul.PatienceBlastEntity>> PATIENCE_BLAST =
            ENTITY_TYPES.register("patience_blast",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.humansoul.PatienceBlastEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.humansoul.PatienceBlastEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "patience_blast").toString()));

    /**
     * Same profile as PATIENCE_BLAST.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.humansoul.BraveryFistEntity>> BRAVERY_FIST =
            ENTITY_TYPES.register("bravery_fist",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.humansoul.BraveryFistEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.humansoul.BraveryFistEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "bravery_fist").toString()));

    /**
     * Same non-saved, fire-immune profile but with an 8-chunk range instead of 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.soul.KindnessShieldEntity>> KINDNESS_SHIELD =
            ENTITY_TYPES.register("kindness_shield",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.soul.KindnessShieldEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.soul.KindnessShieldEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "kindness_shield").toString()));

    /**
     * Back to a 10-chunk range with the same half-block, non-saved, fire-immune settings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.soul.JusticeBeamEntity>> JUSTICE_BEAM =
            ENTITY_TYPES.register("justice_beam",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.soul.JusticeBeamEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.soul.JusticeBeamEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "justice_beam").toString()));

    /**
     * Half-block, non-saved, fire-immune, 10-chunk range, per-tick updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.ChaosSlashEntity>> CHAOS_SLASH =
            ENTITY_TYPES.register("chaos_slash",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.ChaosSlashEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.ChaosSlashEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "chaos_slash").toString()));

    /**
     * Same settings as CHAOS_SLASH.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.AsrielBeamEntity>> ASRIEL_BEAM =
            ENTITY_TYPES.register("asriel_beam",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.AsrielBeamEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.AsrielBeamEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_beam").toString()));

    /**
     * A 12-chunk range, or 192 blocks, slightly wider than the 10 used by its neighbours. It is
     * otherwise non-saved and fire-immune like them.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.HyperGonerEntity>> HYPER_GONER =
            ENTITY_TYPES.register("hyper_goner",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.HyperGonerEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.HyperGonerEntity(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "hyper_goner").toString()));

    /**
     * A 0.6-block box with an 8-chunk range, not saved and fire-immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.GonerDiamondEntity>> GONER_DIAMOND =
            ENTITY_TYPES.register("goner_diamond",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.GonerDiamondEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.GonerDiamondEntity(type, level), MobCategory.MISC)
                            .sized(0.6f, 0.6f)
                            .noSave().fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "goner_diamond").toString()));

    /**
     * Half-block box with an 8-chunk range, not saved and fire-immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.AngelOfDeathOrbProjectile>> ANGEL_OF_DEATH_ORB =
            ENTITY_TYPES.register("angel_of_death_orb",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.AngelOfDeathOrbProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.AngelOfDeathOrbProjectile(type, level), MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave().fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "angel_of_death_orb").toString()));

    /**
     * A 0.3-block box with an 8-chunk range. Like the entries above, it is dropped rather than
     * saved when its chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.entity.asriel.ChaosSaberStarProjectile>> CHAOS_SABER_STAR =
            ENTITY_TYPES.register("chaos_saber_star",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.entity.asriel.ChaosSaberStarProjectile>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.entity.asriel.ChaosSaberStarProjectile(type, level), MobCategory.MISC)
                            .sized(0.3f, 0.3f)
                            .noSave().fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "chaos_saber_star").toString()));

    /**
     * The field is NIHILISTIC_BANISH, the id is "banish_projectile" and the class is
     * BanishProjectile from the main.entity package, so all three names differ. It is built from a
     * constructor reference with the default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.main.entity.projectile.BanishProjectile>> NIHILISTIC_BANISH =
            ENTITY_TYPES.register("banish_projectile",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.main.entity.projectile.BanishProjectile>of(
                                    com.github.ixrotro.trnightmare.main.entity.projectile.BanishProjectile::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "banish_projectile").toString()));

    /**
     * A 2-block cube box with per-tick updates, registered under an id matching its field name,
     * unlike NIHILISTIC_BANISH.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.github.ixrotro.trnightmare.main.entity.mysticism.NihilisticBanishEntity>> NIHILISTIC_BANISH_ENTITY =
            ENTITY_TYPES.register("nihilistic_banish_entity",
                    () -> EntityType.Builder.<com.github.ixrotro.trnightmare.main.entity.mysticism.NihilisticBanishEntity>of(
                                    (type, level) -> new com.github.ixrotro.trnightmare.main.entity.mysticism.NihilisticBanishEntity(type, level), MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nihilistic_banish_entity").toString()));

    /**
     * The private constructor blocks instances. Every member is static and is reached through the
     * class name.
     */
    private NightmareEntityTypes() {} // Utility class

    /**
     * Registers all entity types to the mod event bus.
     */
    public static void register(IEventBus modEventBus) {
        // Attaches the deferred register so its entries are registered when the entity-type
        // registry event fires. NeoForge throws if the same DeferredRegister is attached to a bus
        // twice, so this method must not run more than once.
        ENTITY_TYPES.register(modEventBus);
        // Passes the same mod event bus to each sibling registration class in turn. The calls run
        // in the written order, after this class's own register has been attached.
        com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.AngelEntityRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.AlbionEntityRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.DragoWardenRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.DragonLordRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.LichOfGehennaRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.MerlinRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.BattlewillTraderRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.CrescentRoseRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.NecronomiconRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.LabyrinthBossRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.BloodMagicRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.ExplosionMagicRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.WoodMagicRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.ShadowMagicRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.IceMoldingRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.HendricksonRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.GalandRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.GrayroadRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.DroleRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.FraudrinRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.DerieriRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.DisasterEntityRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.StatueEntityRegistration.register(modEventBus);
        com.github.ixrotro.trnightmare.registry.entity.OgreEntityRegistration.register(modEventBus);
        // From here on the class names are unqualified. They compile without imports because they
        // sit in this same registry.entity package.
        CathPalugRegistration.register(modEventBus);
        ChaosDragonRegistration.register(modEventBus);
        EndBossRegistration.register(modEventBus);
        EvilDragonBeastRegistration.register(modEventBus);
        GloxiniaRegistration.register(modEventBus);
        HellBossRegistration.register(modEventBus);
        InvasionRegistration.register(modEventBus);
        LightDarkSpiritRegistration.register(modEventBus);
        // Lineage tiers include the harpy and giant ids.
        LineageEntityRegistration.register(modEventBus);
        // Continues the same pattern: one static register(modEventBus) call per class, all
        // receiving the identical bus.
        MonspeetRegistration.register(modEventBus);
        NetherBossRegistration.register(modEventBus);
        PersephoneRegistration.register(modEventBus);
        RimuruAvatarRegistration.register(modEventBus);
        SleighFamiliarRegistration.register(modEventBus);
        SpellFamiliarRegistration.register(modEventBus);
        VelgaiaRegistration.register(modEventBus);
        ZeldrisRegistration.register(modEventBus);
        // The final call in the sequence. Adding a new registration class means adding its call
        // here, or its entries never see the bus.
        OrpheusRegistration.register(modEventBus);
    }
}
