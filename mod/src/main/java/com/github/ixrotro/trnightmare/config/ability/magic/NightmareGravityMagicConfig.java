/*
 * Holds the tunable numbers for the Gravity Magic spells as nested sections, each a public mutable
 * field with a default value that a registered config instance can carry different values for.
 * Callers reach it through get(), which swaps in a default-only instance when the registry yields
 * null, so readers never receive null from it. Units are mixed: cast, duration and effect lengths
 * are in ticks while cooldowns are in seconds, so at Minecraft's 20 ticks per second a 6-second
 * cooldown equals 120 ticks.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareGravityMagicConfig extends SplitSkillConfig {

    /**
     * Returns the slash-separated name this config is filed under, nested by ability kind and then
     * by school.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/gravity";
    }

    /**
     * Looks up the registered instance on every call; when that lookup returns null the shared
     * Fallback instance is returned instead, so callers can read fields without a null check. The
     * fallback is one shared object, so a change made to it is seen by every later caller that
     * also falls back.
     */
    public static NightmareGravityMagicConfig get() {
        NightmareGravityMagicConfig config = ConfigRegistry.getConfig(NightmareGravityMagicConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /** Default-valued instance returned when the registry has no config. */
    private static final class Fallback {
        /**
         * Built only when Fallback is first touched, because the JVM initializes a nested class
         * lazily; holding it here rather than creating it in get() keeps a single instance and
         * leaves thread safety to class initialization.
         */
        private static final NightmareGravityMagicConfig INSTANCE = new NightmareGravityMagicConfig();
    }

    /**
     * One section per spell plus General; every field is created eagerly, so a fresh instance, the
     * fallback included, has each section filled with the defaults below.
     */
    public General General = new General();
    public GravityPress GravityPress = new GravityPress();
    public Repulse Repulse = new Repulse();
    public GravitonBullet GravitonBullet = new GravitonBullet();
    public WeightlessZone WeightlessZone = new WeightlessZone();
    public OrbitalDebris OrbitalDebris = new OrbitalDebris();
    public HeavenDrop HeavenDrop = new HeavenDrop();
    public CrushingDomain CrushingDomain = new CrushingDomain();

    /**
     * Applies to every spell of this school, for example GravityPress damage of 59.06 becomes
     * 88.59 once mastered with the default 1.5 multiplier.
     */
    public static class General extends ManasSubConfig {
        @Comment("Damage multiplier for every Gravity Magic spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5f;
    }

    /**
     * With the defaults, slowness lasts 60 ticks (3 s) on normal targets but only 20 ticks (1 s)
     * on bosses.
     */
    public static class GravityPress extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 1000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 6;
        @Comment("How far away the target can be, in blocks.")
        public double range = 24;
        @Comment("Gravity damage dealt to the target.")
        public float damage = 59.06f;
        @Comment("Slowness duration in ticks.")
        public int slownessTicks = 60;
        @Comment("Slowness duration in ticks on bosses.")
        public int bossSlownessTicks = 20;
        @Comment("Slowness amplifier. 2 means Slowness III.")
        public int slownessAmplifier = 2;
        @Comment("Downward speed an airborne target is slammed with, in blocks per tick. Entities tagged no_forced_move are never moved.")
        public double slamSpeed = 2.5;
    }

    /**
     * The two projectile switches combine: affectProjectiles must be true for deflectProjectiles
     * to matter, and with deflection off every enemy projectile in the radius is deleted instead
     * of turned back.
     */
    public static class Repulse extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 800;
        @Comment("Cooldown in seconds.")
        public int cooldown = 8;
        @Comment("Radius of the burst in blocks.")
        public double radius = 6;
        @Comment("Gravity damage dealt to every enemy in the burst.")
        public float damage = 25.31f;
        @Comment("Outward throw strength. Entities tagged no_forced_move are never moved.")
        public double knockback = 1.8;
        @Comment("Upward lift added to the throw.")
        public double lift = 0.45;
        @Comment("Whether enemy projectiles inside the burst are affected at all.")
        public boolean affectProjectiles = true;
        @Comment("Whether non-spell projectiles are turned back outward instead of deleted. Tensura spell projectiles are always deleted.")
        public boolean deflectProjectiles = true;
        @Comment("Speed multiplier for deflected projectiles.")
        public double deflectSpeedMultiplier = 1.0;
    }

    /**
     * At 0.6 blocks per tick the orb covers its 28-block range in about 47 ticks, a little over 2
     * seconds, before popping on its own.
     */
    public static class GravitonBullet extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 1200;
        @Comment("Cooldown in seconds.")
        public int cooldown = 4;
        @Comment("Travel speed of the orb in blocks per tick.")
        public double speed = 0.6;
        @Comment("Maximum travel distance in blocks before the orb pops on its own.")
        public double range = 28;
        @Comment("Enemies within this many blocks of the orb are dragged along toward its centre.")
        public double dragRadius = 3;
        @Comment("Strength of the drag toward the orb centre, in blocks per tick. Entities tagged no_forced_move are never moved.")
        public double dragStrength = 0.18;
        @Comment("Extra reach around the orb that counts as a direct hit, in blocks.")
        public double hitRadius = 0.45;
        @Comment("Gravity damage of the pop.")
        public float damage = 75.94f;
        @Comment("Radius of the pop in blocks.")
        public double blastRadius = 3.5;
        @Comment("Knockback of the pop.")
        public double blastKnockback = 0.4;
    }

    /**
     * horizontalDamping is a per-tick keep fraction, so 0.15 leaves 15% of an enemy's horizontal
     * speed after one tick and about 2% after two (0.15 × 0.15 = 0.0225). The zone lasts 160 ticks
     * (8 s), while a single boss is floated for at most 60 of them.
     */
    public static class WeightlessZone extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost.")
        public double magiculeCost = 16000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 25;
        @Comment("How far away the zone can be centred, in blocks.")
        public double aimRange = 24;
        @Comment("Radius of the zone in blocks.")
        public double radius = 8;
        @Comment("How long the zone lasts, in ticks.")
        public int durationTicks = 160;
        @Comment("How high enemies float above the ground, in blocks.")
        public double hoverHeight = 2.0;
        @Comment("Fraction of horizontal speed enemies keep each tick while floating. Lower means more helpless.")
        public double horizontalDamping = 0.15;
        @Comment("Weakness amplifier for enemies inside. 0 means Weakness I.")
        public int weaknessAmplifier = 0;
        @Comment("Jump Boost amplifier for allies inside. 2 means Jump Boost III.")
        public int allyJumpAmplifier = 2;
        @Comment("Ticks allies stay immune to fall damage after leaving the zone.")
        public int allyFallImmunityTicks = 60;
        @Comment("How many ticks a single boss can be floated by one zone.")
        public int bossAffectTicks = 60;
    }

    /**
     * Chunks orbit for 400 ticks (20 s), and the 30-second cooldown only begins when the orbit
     * expires or the last chunk is used, so an orbit left to run out followed by its cooldown
     * spans 50 seconds.
     */
    public static class OrbitalDebris extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 12000;
        @Comment("Cooldown in seconds. It starts once every chunk is used up or the orbit expires.")
        public int cooldown = 30;
        @Comment("How long the chunks orbit, in ticks.")
        public int durationTicks = 400;
        @Comment("Number of rock chunks.")
        public int chunkCount = 6;
        @Comment("Orbit radius around the caster, in blocks.")
        public double orbitRadius = 2.2;
        @Comment("Whether chunks stop enemy arrows and other non-spell projectiles.")
        public boolean blockProjectiles = true;
        @Comment("Whether chunks stop enemy Tensura spell projectiles.")
        public boolean blockSpells = true;
        @Comment("Gravity damage of a launched chunk.")
        public float launchDamage = 72.5f;
        @Comment("Knockback of a launched chunk. Entities tagged no_forced_move are never moved.")
        public double launchKnockback = 1.2;
        @Comment("Speed of a launched chunk in blocks per tick.")
        public double launchSpeed = 1.6;
        @Comment("Maximum flight distance of a launched chunk in blocks.")
        public double launchRange = 32;
    }

    /**
     * Impact damage is distance fallen times damagePerBlock, capped by maxDamage: a 15-block drop
     * at 16 per block gives 240, a boss's 5-block drop gives 80, and the 400 cap is reached at 25
     * blocks. Entities that cannot be lifted take the flat immovableDamage instead.
     */
    public static class HeavenDrop extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 50;
        @Comment("Magicule cost.")
        public double magiculeCost = 49000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("How far away the drop can be centred, in blocks.")
        public double aimRange = 32;
        @Comment("Radius of the area in blocks.")
        public double radius = 10;
        @Comment("How high enemies are lifted, in blocks.")
        public double liftHeight = 15.0;
        @Comment("How high bosses are lifted, in blocks.")
        public double bossLiftHeight = 5.0;
        @Comment("Ticks the lift takes.")
        public int liftTicks = 20;
        @Comment("Ticks enemies are held at the top.")
        public int holdTicks = 10;
        @Comment("Downward slam speed in blocks per tick.")
        public double slamSpeed = 3.0;
        @Comment("Gravity damage per block fallen. This replaces vanilla fall damage for the dropped enemy.")
        public float damagePerBlock = 16f;
        @Comment("Highest impact damage a single enemy can take.")
        public float maxDamage = 400f;
        @Comment("Gravity damage dealt to entities tagged no_forced_move inside the area, since they cannot be lifted.")
        public float immovableDamage = 80f;
        @Comment("Radius of the shockwave each impact sends out, in blocks.")
        public double shockwaveRadius = 3;
        @Comment("Gravity damage of each impact shockwave to other enemies.")
        public float shockwaveDamage = 30f;
        @Comment("Knockback of each impact shockwave.")
        public double shockwaveKnockback = 0.6;
    }

    /**
     * Over its 200 ticks (10 s) the domain deals 40 per second, so up to 400 to an enemy that
     * stays inside the whole time, while a boss is pinned for at most 60 ticks but keeps taking
     * damage and slowness.
     */
    public static class CrushingDomain extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost.")
        public double magiculeCost = 70000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 90;
        @Comment("Radius of the domain around the caster, in blocks.")
        public double radius = 12;
        @Comment("How long the domain lasts, in ticks.")
        public int durationTicks = 200;
        @Comment("Gravity damage per second to every enemy inside.")
        public float damagePerSecond = 40f;
        @Comment("Slowness amplifier for enemies inside. 3 means Slowness IV.")
        public int slownessAmplifier = 3;
        @Comment("Constant downward speed forced on enemies inside, in blocks per tick. Entities tagged no_forced_move are never moved.")
        public double downwardSpeed = 0.8;
        @Comment("How many ticks a single boss stays pinned by one domain. Damage and slowness continue after that.")
        public int bossPinTicks = 60;
    }
}
