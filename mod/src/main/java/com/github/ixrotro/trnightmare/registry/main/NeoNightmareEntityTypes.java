/*
 * Declares every entity type the mod adds, each as a lazily built EntityType held in a
 * RegistrySupplier. All entries share the single DeferredRegister held in NIGHTMARE. Each field
 * initializer queues its path and a builder lambda when the class loads, and the lambda runs
 * later, when the platform registry fires. Each builder takes a factory for the entity, then a
 * hitbox size and a tracking range, and some entries also set an update interval, noSave or
 * fireImmune. init has to be called once so that the queued entries reach the platform registry.
 * Other code then reads the built types through the public fields.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity;
import com.github.ixrotro.trnightmare.entity.beam.CarnationMistProjectile;
import com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity;
import com.github.ixrotro.trnightmare.entity.beam.DragoNovaBeamEntity;
import com.github.ixrotro.trnightmare.entity.beam.DragonBreakBeamProjectile;
import com.github.ixrotro.trnightmare.entity.beam.DragonHakiField;
import com.github.ixrotro.trnightmare.entity.beam.DrillBreakEntity;
import com.github.ixrotro.trnightmare.entity.beam.EnumaElishBeamProjectile;
import com.github.ixrotro.trnightmare.entity.beam.LimitEndEntity;
import com.github.ixrotro.trnightmare.entity.beam.MeltStrikeProjectile;
import com.github.ixrotro.trnightmare.entity.beam.ScavengerMistProjectile;
import com.github.ixrotro.trnightmare.entity.boundless.BoundlessAkaEntity;
import com.github.ixrotro.trnightmare.entity.boundless.BoundlessAoEntity;
import com.github.ixrotro.trnightmare.entity.boundless.BoundlessMurasakiEntity;
import com.github.ixrotro.trnightmare.entity.boundless.LimitlessVfxEntity;
import com.github.ixrotro.trnightmare.entity.breath.ZombieBreathProjectile;
import com.github.ixrotro.trnightmare.entity.flame.RedSunBeamEntity;
import com.github.ixrotro.trnightmare.entity.flame.SunWheelVfxEntity;
import com.github.ixrotro.trnightmare.entity.mysticism.EnkiduChainEntity;
import com.github.ixrotro.trnightmare.main.entity.beam.BeelzebuthMistProjectile;
import com.github.ixrotro.trnightmare.main.entity.beam.CleaveSlashEntity;
import com.github.ixrotro.trnightmare.main.entity.beam.DarkRayProjectile;
import com.github.ixrotro.trnightmare.main.entity.beam.DarkestVoidBlackHoleEntity;
import com.github.ixrotro.trnightmare.main.entity.beam.DarkestVoidProjectileEntity;
import com.github.ixrotro.trnightmare.main.entity.beam.GravityCollapseEntity;
import com.github.ixrotro.trnightmare.main.entity.beam.HolyCannonProjectile;
import com.github.ixrotro.trnightmare.main.entity.mysticism.GateOfBabylonPortalEntity;
import com.github.ixrotro.trnightmare.main.entity.mysticism.NightmareFlyingWeaponProjectile;
import com.github.ixrotro.trnightmare.main.entity.mysticism.NihilisticBanishEntity;
import com.github.ixrotro.trnightmare.main.entity.mysticism.NuclearFlameEffectEntity;
import com.github.ixrotro.trnightmare.main.entity.projectile.BanishProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.ForbiddenProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.NuclearFlameProjectile;
import com.github.ixrotro.trnightmare.main.entity.spike.JudgementPillarEntity;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Registry of every entity type in the mod. Every entry uses MobCategory.MISC, which keeps these
 * entities out of natural spawning caps. Every entry also passes the same path to register and to
 * build.
 */
public class NeoNightmareEntityTypes {

    /**
     * All entries go under the "trnightmare" namespace, so each id becomes "trnightmare:<path>".
     * Saved entities are stored by that id, so field names can change freely. Changing a
     * registered path means entities saved under the old id no longer load.
     */
    private static final DeferredRegister<EntityType<?>> NIGHTMARE = DeferredRegister.create("trnightmare", Registries.ENTITY_TYPE);

    /**
     * The builder lambda runs when the registry fires, not when this class loads. sized takes
     * width then height in blocks, so this hitbox is a 15 by 15 block box. The other mist and
     * black hole entries below use the same size. Tracking range is in chunks, so 64 sends this
     * entity to clients up to 1024 blocks away, though the server's view distance can cap that.
     */
    public static final RegistrySupplier<EntityType<BeelzebuthMistProjectile>> BEELZEBUTH_MIST = NIGHTMARE.register("beelzebuth_mist",
            () -> EntityType.Builder.<BeelzebuthMistProjectile>of(
                    (type, level) -> new BeelzebuthMistProjectile(type, level),
                    MobCategory.MISC
            ).sized(15.0f, 15.0f)
             .clientTrackingRange(64)
             .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "beelzebuth_mist").toString())
    );

    /**
     * Same 15 by 15 box and 64 chunk range as BEELZEBUTH_MIST. The box is centred on the entity
     * horizontally, so it reaches 7.5 blocks out on each side and 15 blocks up from the entity's
     * feet. There is no updateInterval call, so position updates keep the builder default.
     */
    public static final RegistrySupplier<EntityType<CarnationMistProjectile>> CARNATION_MIST = NIGHTMARE.register("carnation_mist",
            () -> EntityType.Builder.<CarnationMistProjectile>of(
                    (type, level) -> new CarnationMistProjectile(type, level),
                    MobCategory.MISC
            ).sized(15.0f, 15.0f)
             .clientTrackingRange(64)
             .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "carnation_mist").toString())
    );

    /**
     * Written with the imported ResourceLocation rather than the fully qualified name, which
     * behaves the same. The string passed to build comes out as "trnightmare:scavenger_mist".
     * Because the path is typed once in register and again in build, a rename has to change both
     * strings.
     */
    public static final RegistrySupplier<EntityType<ScavengerMistProjectile>> SCAVENGER_MIST = NIGHTMARE.register("scavenger_mist",
            () -> EntityType.Builder.<ScavengerMistProjectile>of(
                    (type, level) -> new ScavengerMistProjectile(type, level),
                    MobCategory.MISC
            ).sized(15.0f, 15.0f)
             .clientTrackingRange(64)
             .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "scavenger_mist").toString())
    );

    /**
     * The 15 block width is just under a 16 block chunk. A box centred in a chunk fits inside it,
     * but the same box placed near a chunk edge overlaps the next chunk. This class is imported
     * from the entity.beam package, while DARKEST_VOID_BLACK_HOLE below comes from
     * main.entity.beam, so check the import when moving either class.
     */
    public static final RegistrySupplier<EntityType<BeelzebuthBlackHoleEntity>> BEELZEBUTH_BLACK_HOLE = NIGHTMARE.register("beelzebuth_black_hole",
            () -> EntityType.Builder.<BeelzebuthBlackHoleEntity>of(
                    (type, level) -> new BeelzebuthBlackHoleEntity(type, level),
                    MobCategory.MISC
            ).sized(15.0f, 15.0f)
             .clientTrackingRange(64)
             .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "beelzebuth_black_hole").toString())
    );

    /**
     * Uses the same 15 by 15 box, 64 chunk range and default update interval as the other black
     * hole. The paired DARKEST_VOID_PROJECTILE entry that follows is a separate type with a 1 by 1
     * box, so spawning code must pick the supplier that matches the entity class it creates.
     */
    public static final RegistrySupplier<EntityType<DarkestVoidBlackHoleEntity>> DARKEST_VOID_BLACK_HOLE = NIGHTMARE.register("darkest_void_black_hole",
            () -> EntityType.Builder.<DarkestVoidBlackHoleEntity>of(
                    (type, level) -> new DarkestVoidBlackHoleEntity(type, level),
                    MobCategory.MISC
            ).sized(15.0f, 15.0f)
             .clientTrackingRange(64)
             .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "darkest_void_black_hole").toString())
    );

    /**
     * The 1 by 1 box reaches half a block from the centre on each horizontal side and one block
     * up. This is the plain projectile size that HOLY_CANNON, DARKNESS_CANNON and MELT_STRIKE
     * below repeat, each with a 64 chunk range and no updateInterval call.
     */
    public static final RegistrySupplier<EntityType<DarkestVoidProjectileEntity>> DARKEST_VOID_PROJECTILE = NIGHTMARE.register("darkest_void_projectile",
            () -> EntityType.Builder.<DarkestVoidProjectileEntity>of(
                    (type, level) -> new DarkestVoidProjectileEntity(type, level),
                    MobCategory.MISC
            ).sized(1.0f, 1.0f)
             .clientTrackingRange(64)
             .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "darkest_void_projectile").toString())
    );

    /**
     * The field name and the registered path differ here. Code refers to HOLY_CANNON, while save
     * data refers to "holy_cannon_projectile".
     */
    public static final RegistrySupplier<EntityType<HolyCannonProjectile>> HOLY_CANNON = NIGHTMARE.register("holy_cannon_projectile",
            () -> EntityType.Builder.<HolyCannonProjectile>of(
                    (type, level) -> new HolyCannonProjectile(type, level),
                    MobCategory.MISC
            ).sized(1.0f, 1.0f)
             .clientTrackingRange(64)
             .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_cannon_projectile").toString())
    );

    /**
     * DarkRayProjectile is registered under "darkness_cannon_projectile". Renaming the class or
     * the field leaves the id unchanged.
     */
    public static final RegistrySupplier<EntityType<DarkRayProjectile>> DARKNESS_CANNON = NIGHTMARE.register("darkness_cannon_projectile",
            () -> EntityType.Builder.<DarkRayProjectile>of(
                    (type, level) -> new DarkRayProjectile(type, level),
                    MobCategory.MISC
            ).sized(1.0f, 1.0f)
             .clientTrackingRange(64)
             .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "darkness_cannon_projectile").toString())
    );

    /**
     * The field is MELT_STRIKE, but the registered and saved id is
     * "trnightmare:melt_strike_projectile". Lookups by id need the full path with the suffix.
     */
    public static final RegistrySupplier<EntityType<MeltStrikeProjectile>> MELT_STRIKE = NIGHTMARE.register("melt_strike_projectile",
            () -> EntityType.Builder.<MeltStrikeProjectile>of(
                    (type, level) -> new MeltStrikeProjectile(type, level),
                    MobCategory.MISC
            ).sized(1.0f, 1.0f)
             .clientTrackingRange(64)
             .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "melt_strike_projectile").toString())
    );

    /**
     * 128 chunks is 2048 blocks, double the 64 used by most entries in this file.
     */
    public static final RegistrySupplier<EntityType<DragonBreakBeamProjectile>> DRAGON_BREAK_BEAM = NIGHTMARE.register("dragon_break_beam",
            () -> EntityType.Builder.<DragonBreakBeamProjectile>of(
                    (type, level) -> new DragonBreakBeamProjectile(type, level),
                    MobCategory.MISC
            ).sized(1.0f, 1.0f)
                    .clientTrackingRange(128)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_break_beam").toString())
    );

    /**
     * Writing 1.00f is the same value as 1.0f, so the box is 1 by 1. It shares the 128 chunk range
     * of DRAGON_BREAK_BEAM and, like it, does not call updateInterval. DRILL_BREAK, which follows,
     * uses the same range but also sets per-tick updates.
     */
    public static final RegistrySupplier<EntityType<DragoNovaBeamEntity>> DRAGO_NOVA_BEAM = NIGHTMARE.register("drago_nova_beam",
            () -> EntityType.Builder.<DragoNovaBeamEntity>of(
                    (type, level) -> new DragoNovaBeamEntity(type, level),
                    MobCategory.MISC
            ).sized(1.00f, 1.0f)
                    .clientTrackingRange(128)
                    .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "drago_nova_beam").toString())
    );

    /**
     * updateInterval(1) sends position and motion every tick instead of the builder's default of
     * every 3 ticks. Entries that do not call it keep that default.
     */
    public static final RegistrySupplier<EntityType<DrillBreakEntity>> DRILL_BREAK = NIGHTMARE.register("drill_break",
            () -> EntityType.Builder.<DrillBreakEntity>of(
                            (type, level) -> new DrillBreakEntity(type, level),
                            MobCategory.MISC
                    ).sized(1.00f, 1.00f)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "drill_break").toString())
    );

    /**
     * 160 chunks of tracking range is 2560 blocks. The hitbox is half a block on each side.
     */
    public static final RegistrySupplier<EntityType<DeathStreakEntity>> DEATH_STREAK = NIGHTMARE.register("death_streak",
            () -> EntityType.Builder.<DeathStreakEntity>of((type, level) -> new DeathStreakEntity(type, level), MobCategory.MISC).sized(0.5f, 0.5f)
                    .clientTrackingRange(160)
                    .updateInterval(1)
                    .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "death_streak").toString()));

    /**
     * 256 chunks is 4096 blocks, the widest tracking range in this file.
     */
    public static final RegistrySupplier<EntityType<GravityCollapseEntity>> GRAVITY_COLLAPSE = NIGHTMARE.register("gravity_collapse",
            () -> EntityType.Builder.<GravityCollapseEntity>of((type, level) -> new GravityCollapseEntity(type, level), MobCategory.MISC).sized(0.5f, 0.5f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gravity_collapse").toString()));

    /**
     * Combines a 64 chunk range with per-tick updates. At 20 ticks a second that is 20 updates a
     * second, against about 6.7 (20 / 3) with the default interval, so nearby clients see its
     * movement more smoothly at the cost of more network traffic.
     */
    public static final RegistrySupplier<EntityType<DragonHakiField>> DRAGON_HAKI_FIELD = NIGHTMARE.register("dragon_haki_field",
            () -> EntityType.Builder.<DragonHakiField>of(
                    (type, level) -> new DragonHakiField(type, level),
                    MobCategory.MISC
            ).sized(1.00F, 1.00F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_haki_field").toString())
    );

    /**
     * A 0.1 block box gives almost no collision area.
     */
    public static final RegistrySupplier<EntityType<LimitEndEntity>> LIMIT_END = NIGHTMARE.register("limit_end",
            () -> EntityType.Builder.<LimitEndEntity>of(
                            (type, level) -> new LimitEndEntity(type, level),
                            MobCategory.MISC
                    ).sized(0.10F, 0.10F)
                    .clientTrackingRange(96)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "limit_end").toString())
    );

    /**
     * Same settings as DRAGON_HAKI_FIELD: a 1 by 1 box, a 64 chunk range and per-tick updates.
     * Only the factory and the path "cleave_slash" differ.
     */
    public static final RegistrySupplier<EntityType<CleaveSlashEntity>> CLEAVE_SLASH = NIGHTMARE.register("cleave_slash",
            () -> EntityType.Builder.<CleaveSlashEntity>of(
                            (type, level) -> new CleaveSlashEntity(type, level),
                            MobCategory.MISC
                    ).sized(1.00F, 1.00F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "cleave_slash").toString())
    );

    /**
     * The id is "judgement_pillar". The shorter field name does not affect it.
     */
    public static final RegistrySupplier<EntityType<JudgementPillarEntity>> JUDGE_PILLAR = NIGHTMARE.register("judgement_pillar",
            () -> EntityType.Builder.<JudgementPillarEntity>of(
                    (type, level) -> new JudgementPillarEntity(type, level),
                    MobCategory.MISC
            ).sized(1.0f, 1.0f)
                    .clientTrackingRange(64)
                    .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "judgement_pillar").toString())
    );

    /**
     * The hitbox is 0.45 blocks wide and tall.
     */
    public static final RegistrySupplier<EntityType<GateOfBabylonPortalEntity>> GATE_OF_BABYLON = NIGHTMARE.register("gate_of_babylon",
            () -> EntityType.Builder.<GateOfBabylonPortalEntity>of(
                            (type, level) -> new GateOfBabylonPortalEntity(type, level),
                            MobCategory.MISC
                    ).sized(0.45F, 0.45F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gate_of_babylon").toString())
    );

    /**
     * At 0.01 blocks, this is the smallest hitbox in this file.
     */
    public static final RegistrySupplier<EntityType<EnkiduChainEntity>> ENKIDU_CHAIN = NIGHTMARE.register("enkidu_chain",
            () -> EntityType.Builder.<EnkiduChainEntity>of(
                            (type, level) -> new EnkiduChainEntity(type, level),
                            MobCategory.MISC
                    ).sized(0.01F, 0.01F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "enkidu_chain").toString())
    );

    /**
     * Here the field name is the registered path in upper case, unlike HOLY_CANNON or
     * JUDGE_PILLAR. The 0.5 block box reaches 0.25 blocks from the centre on each horizontal side,
     * and updates go out every tick.
     */
    public static final RegistrySupplier<EntityType<NightmareFlyingWeaponProjectile>> NIGHTMARE_FLYING_WEAPON_PROJECTILE = NIGHTMARE.register("nightmare_flying_weapon_projectile",
            () -> EntityType.Builder.<NightmareFlyingWeaponProjectile>of(
                            (type, level) -> new NightmareFlyingWeaponProjectile(type, level),
                            MobCategory.MISC
                    ).sized(0.50F, 0.50F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nightmare_flying_weapon_projectile").toString())
    );

    /**
     * Has the same 0.1 block box as LIMIT_END but a 64 chunk (1024 block) tracking range instead
     * of 96 chunks (1536 blocks). Updates are sent every tick.
     */
    public static final RegistrySupplier<EntityType<EnumaElishBeamProjectile>> ENUMA_ELISH_BEAM = NIGHTMARE.register("enuma_elish_beam",
            () -> EntityType.Builder.<EnumaElishBeamProjectile>of(
                            (type, level) -> new EnumaElishBeamProjectile(type, level),
                            MobCategory.MISC
                    ).sized(0.10F, 0.10F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "enuma_elish_beam").toString())
    );

    // Mysticism Projectiles
    public static final RegistrySupplier<EntityType<ForbiddenProjectile>> FORBIDDEN_BLAST = NIGHTMARE.register("forbidden_blast_projectile",
            () -> EntityType.Builder.<ForbiddenProjectile>of(
                            ForbiddenProjectile::new,
                            MobCategory.MISC
                    ).sized(1.0f, 1.0f)
                    .clientTrackingRange(64)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "forbidden_blast_projectile").toString())
    );

    /**
     * This field holds BanishProjectile under "banish_projectile". The separate
     * NihilisticBanishEntity type is NIHILISTIC_BANISH_ENTITY below, so keep the two apart when
     * looking either one up.
     */
    public static final RegistrySupplier<EntityType<BanishProjectile>> NIHILISTIC_BANISH = NIGHTMARE.register("banish_projectile",
            () -> EntityType.Builder.<BanishProjectile>of(
                            BanishProjectile::new,
                            MobCategory.MISC
                    ).sized(1.0f, 1.0f)
                    .clientTrackingRange(64)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "banish_projectile").toString())
    );

    /**
     * Uses a lambda where FORBIDDEN_BLAST and NIHILISTIC_BANISH use a constructor reference. Both
     * forms satisfy the builder's factory as long as the constructor takes the entity type and the
     * level. It keeps the default update interval, unlike NUCLEAR_FLAME_EFFECT below.
     */
    public static final RegistrySupplier<EntityType<NuclearFlameProjectile>> NUCLEAR_FLAME = NIGHTMARE.register("nuclear_flame_projectile",
            () -> EntityType.Builder.<NuclearFlameProjectile>of(
                            (type, level) -> new NuclearFlameProjectile(type, level),
                            MobCategory.MISC
                    ).sized(1.0f, 1.0f)
                    .clientTrackingRange(64)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear_flame_projectile").toString())
    );

    /**
     * Same settings as NUCLEAR_FLAME: a 1 by 1 box, a 64 chunk range and the default update
     * interval. The class comes from the entity.breath package, while the other projectiles in
     * this group come from main.entity.projectile.
     */
    public static final RegistrySupplier<EntityType<ZombieBreathProjectile>> ZOMBIE_BREATH = NIGHTMARE.register("zombie_breath_projectile",
            () -> EntityType.Builder.<ZombieBreathProjectile>of(
                            (type, level) -> new ZombieBreathProjectile(type, level),
                            MobCategory.MISC
                    ).sized(1.0f, 1.0f)
                    .clientTrackingRange(64)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "zombie_breath_projectile").toString())
    );

    /**
     * This is a separate type from NUCLEAR_FLAME, with its own id
     * "trnightmare:nuclear_flame_effect". Both have a 1 by 1 box, but this one sends updates every
     * tick and the projectile does not. Code that spawns one of them must use the matching
     * supplier.
     */
    public static final RegistrySupplier<EntityType<NuclearFlameEffectEntity>> NUCLEAR_FLAME_EFFECT = NIGHTMARE.register("nuclear_flame_effect",
            () -> EntityType.Builder.<NuclearFlameEffectEntity>of(
                            (type, level) -> new NuclearFlameEffectEntity(type, level),
                            MobCategory.MISC
                    ).sized(1.0f, 1.0f)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear_flame_effect").toString())
    );

    /**
     * The box is 2 by 2 blocks, twice the size of the plain projectiles above.
     */
    public static final RegistrySupplier<EntityType<NihilisticBanishEntity>> NIHILISTIC_BANISH_ENTITY = NIGHTMARE.register("nihilistic_banish_entity",
            () -> EntityType.Builder.<NihilisticBanishEntity>of(
                            (type, level) -> new NihilisticBanishEntity(type, level),
                            MobCategory.MISC
                    ).sized(2.0f, 2.0f)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "nihilistic_banish_entity").toString())
    );

    /**
     * noSave keeps this entity out of chunk save data, so it disappears when its chunk unloads or
     * the world closes. fireImmune stops fire damage and burning. A tracking range of 10 chunks,
     * or 160 blocks, limits it to nearby clients. The next two entries use the same settings.
     */
    public static final RegistrySupplier<EntityType<SunWheelVfxEntity>> SUN_WHEEL_VFX = NIGHTMARE.register("sun_wheel_vfx",
            () -> EntityType.Builder.<SunWheelVfxEntity>of(
                            (type, level) -> new SunWheelVfxEntity(type, level),
                            MobCategory.MISC
                    ).sized(0.5f, 0.5f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "sun_wheel_vfx").toString())
    );

    /**
     * Because of noSave this beam is not restored when a world reloads, unlike the beam entries
     * above, so any entity that should still be showing it after a reload has to spawn it again.
     * Its 10 chunk range reaches 160 blocks, against 1024 for most other beams here.
     */
    public static final RegistrySupplier<EntityType<RedSunBeamEntity>> RED_SUN_BEAM = NIGHTMARE.register("red_sun_beam",
            () -> EntityType.Builder.<RedSunBeamEntity>of(
                            (type, level) -> new RedSunBeamEntity(type, level),
                            MobCategory.MISC
                    ).sized(0.5f, 0.5f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "red_sun_beam").toString())
    );

    /**
     * Only three entries call noSave and fireImmune: SUN_WHEEL_VFX, RED_SUN_BEAM and this one. All
     * three also share the 0.5 block box, the 10 chunk range and per-tick updates. A new effect
     * entry that should not persist needs both calls added to its builder.
     */
    public static final RegistrySupplier<EntityType<LimitlessVfxEntity>> LIMITLESS_VFX = NIGHTMARE.register("limitless_vfx",
            () -> EntityType.Builder.<LimitlessVfxEntity>of(
                            (type, level) -> new LimitlessVfxEntity(type, level),
                            MobCategory.MISC
                    ).sized(0.5f, 0.5f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "limitless_vfx").toString())
    );

    /**
     * At 3 by 3 blocks this is the largest box in the Boundless group. AKA is 1.2 blocks and
     * MURASAKI is 1.6.
     */
    public static final RegistrySupplier<EntityType<BoundlessAoEntity>> BOUNDLESS_AO = NIGHTMARE.register("boundless_ao",
            () -> EntityType.Builder.<BoundlessAoEntity>of(
                            (type, level) -> new BoundlessAoEntity(type, level),
                            MobCategory.MISC
                    ).sized(3.0f, 3.0f)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "boundless_ao").toString())
    );

    /**
     * The 1.2 block box reaches 0.6 blocks from the centre on each horizontal side. The entry
     * shares the 64 chunk range and per-tick updates of the other Boundless entries, so its size
     * is its only setting that differs from theirs.
     */
    public static final RegistrySupplier<EntityType<BoundlessAkaEntity>> BOUNDLESS_AKA = NIGHTMARE.register("boundless_aka",
            () -> EntityType.Builder.<BoundlessAkaEntity>of(
                            (type, level) -> new BoundlessAkaEntity(type, level),
                            MobCategory.MISC
                    ).sized(1.2f, 1.2f)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "boundless_aka").toString())
    );

    /**
     * The 1.6 block box reaches 0.8 blocks from the centre on each side. All fields here are
     * static initializers, so the class is initialised and every entry is queued before the body
     * of init runs. A new entry added as another static field of this class is therefore picked up
     * without changing init.
     */
    public static final RegistrySupplier<EntityType<BoundlessMurasakiEntity>> BOUNDLESS_MURASAKI = NIGHTMARE.register("boundless_murasaki",
            () -> EntityType.Builder.<BoundlessMurasakiEntity>of(
                            (type, level) -> new BoundlessMurasakiEntity(type, level),
                            MobCategory.MISC
                    ).sized(1.6f, 1.6f)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "boundless_murasaki").toString())
    );

    /**
     * Must run once during mod initialisation, before anything looks up or spawns these types.
     */
    public static void init() {
        // Hands every entry above to the platform registry. Until this runs, none of the suppliers
        // is bound to an EntityType.
        NIGHTMARE.register();
    }
}
