/*
 * Holds every tunable number of the Maker Magic ability as one root config that groups a
 * sub-config object for the general settings, each element, each spell, each technique and each
 * Molding creature. get() returns the instance the ConfigRegistry holds, or a shared default
 * instance when the registry returns null, so callers never receive null. The eight technique
 * sub-configs also implement Technique, so code can read cast time, cost, cooldown and damage from
 * any of them through one type. The Molding creatures share one sub-config class and are built
 * with the positional factory Molding.of, so each one's defaults sit on a single line. Durations
 * are in ticks (20 per second) unless a field says seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * The Maker Magic config: element settings, spell and technique settings and the Molding creatures.
 */
public class NightmareMakerMagicConfig extends SplitSkillConfig {

    /**
     * Fixed name the config system uses for this config's file; the slashes give a nested path.
     * Values already saved under the old name would not be read after a change here.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/maker";
    }

    /**
     * When the registry returns null, a default instance holding only the field initialisers below
     * is returned instead. Every caller that takes that path gets the same object, so changes made
     * to it are seen by all of them.
     */
    public static NightmareMakerMagicConfig get() {
        NightmareMakerMagicConfig config = ConfigRegistry.getConfig(NightmareMakerMagicConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Holder idiom: the JVM initialises Fallback only on first access to INSTANCE, so the default
     * object is built only when get() actually falls back. Class initialisation also guarantees it
     * is built once, even with concurrent callers.
     */
    private static final class Fallback {
        private static final NightmareMakerMagicConfig INSTANCE = new NightmareMakerMagicConfig();
    }

    /** What a Make spell needs from its config. */
    public interface Technique {
        /**
         * Each implementer returns its public field of the same name at call time, so edits to
         * those fields show through these accessors at once.
         */
        int castTicks();

        double magiculeCost();

        /**
         * Seconds in every implementer, unlike castTicks, which is in ticks: Saucer's 6 is 120
         * ticks.
         */
        int cooldown();

        /**
         * Rampart returns 0 here because its damage field is 0.
         */
        float damage();
    }

    /**
     * Each field shares its name with its nested class. In a type position such as new General()
     * the name means the class, while in an expression a bare General means this field.
     */
    public General General = new General();
    public IceMake IceMake = new IceMake();
    public WoodMake WoodMake = new WoodMake();
    public SandMake SandMake = new SandMake();
    public SteelMake SteelMake = new SteelMake();
    public CrystalMake CrystalMake = new CrystalMake();
    public BloodMake BloodMake = new BloodMake();
    public GoldMake GoldMake = new GoldMake();
    public ShadowMake ShadowMake = new ShadowMake();
    public Lance Lance = new Lance();
    public Shield Shield = new Shield();
    public Hammer Hammer = new Hammer();
    public Floor Floor = new Floor();
    public Cannon Cannon = new Cannon();
    public IceMoldingEagles IceMoldingEagles = new IceMoldingEagles();
    public IceMoldingTiger IceMoldingTiger = new IceMoldingTiger();
    public IceMoldingDragon IceMoldingDragon = new IceMoldingDragon();
    public Saucer Saucer = new Saucer();
    public Bow Bow = new Bow();
    public Prison Prison = new Prison();
    public Rampart Rampart = new Rampart();
    public Geyser Geyser = new Geyser();
    public TwinBlades TwinBlades = new TwinBlades();
    public GrapplingHook GrapplingHook = new GrapplingHook();
    public Unlimited Unlimited = new Unlimited();

    /** Values shared by several Make spells. */
    public static class General extends ManasSubConfig {
        /**
         * At 1.3, a 50.63-damage Lance hit becomes about 65.82 once mastered.
         */
        @Comment("Damage multiplier of every Make spell once mastered.")
        public float masteredDamageMultiplier = 1.3F;
    }

    /** The Ice Make element hit. */
    public static class IceMake extends ManasSubConfig {
        @Comment("Damage multiplier of every Ice Make spell.")
        public float damageMultiplier = 1.0F;
        @Comment("Ticks of Slowness added by an Ice Make hit.")
        public int slownessTicks = 60;
        /**
         * Amplifier 0 is effect level I; 1 would be level II.
         */
        @Comment("Slowness level added by an Ice Make hit, starting at 0.")
        public int slownessAmplifier = 0;
        /**
         * At 70 per hit, two hits reach the 140 fully frozen mark.
         */
        @Comment("Freeze ticks added by an Ice Make hit (vanilla powder-snow freezing; 140 is fully frozen).")
        public int freezeTicks = 70;
        /**
         * The cap of 300 lies above 140, so repeated hits can bank freeze time beyond fully
         * frozen.
         */
        @Comment("The most freeze ticks Ice Make can build up on a target.")
        public int maxFreezeTicks = 300;
    }

    /** The Wood Make element hit. */
    public static class WoodMake extends ManasSubConfig {
        @Comment("Damage multiplier of every Wood Make spell.")
        public float damageMultiplier = 1.0F;
        /**
         * 20 ticks holds the target for one second.
         */
        @Comment("Ticks a Wood Make hit roots its target in place.")
        public int bindTicks = 20;
    }

    /** The Sand Make element hit. */
    public static class SandMake extends ManasSubConfig {
        @Comment("Damage multiplier of every Sand Make spell.")
        public float damageMultiplier = 1.0F;
        /**
         * 60 ticks is three seconds of Blindness.
         */
        @Comment("Ticks of Blindness added by a Sand Make hit.")
        public int blindnessTicks = 60;
    }

    /** The Steel Make element hit. */
    public static class SteelMake extends ManasSubConfig {
        @Comment("Damage multiplier of every Steel Make spell.")
        public float damageMultiplier = 1.0F;
        @Comment("Ticks of Bleeding added by a Steel Make hit.")
        public int bleedTicks = 60;
        @Comment("Bleeding level added by a Steel Make hit, starting at 0.")
        public int bleedAmplifier = 0;
    }

    /** The Crystal Make element hit. */
    public static class CrystalMake extends ManasSubConfig {
        @Comment("Damage multiplier of every Crystal Make spell.")
        public float damageMultiplier = 1.0F;
        @Comment("Ticks of Fragility (takes more damage) added by a Crystal Make hit.")
        public int fragilityTicks = 60;
        @Comment("Fragility level added by a Crystal Make hit, starting at 0.")
        public int fragilityAmplifier = 0;
    }

    /** The Blood Make element hit, which heals the caster. */
    public static class BloodMake extends ManasSubConfig {
        @Comment("Damage multiplier of every Blood Make spell.")
        public float damageMultiplier = 1.0F;
        /**
         * 2.0 health is one heart.
         */
        @Comment("Health the caster drinks back from each Blood Make hit.")
        public float healPerHit = 2.0F;
    }

    /** The Gold Make element hit. */
    public static class GoldMake extends ManasSubConfig {
        /**
         * Default above 1, so Gold Make spells hit 10% harder than Ice, Wood, Sand, Steel, Crystal
         * and Blood.
         */
        @Comment("Damage multiplier of every Gold Make spell.")
        public float damageMultiplier = 1.1F;
        /**
         * 80 ticks is four seconds.
         */
        @Comment("Ticks of Burden (heavier, falls harder, hard to knock back) added by a Gold Make hit.")
        public int burdenTicks = 80;
        @Comment("Burden level added by a Gold Make hit, starting at 0.")
        public int burdenAmplifier = 0;
    }

    /** The Shadow Make element hit. */
    public static class ShadowMake extends ManasSubConfig {
        /**
         * 1.05 gives a 5% boost, smaller than Gold's.
         */
        @Comment("Damage multiplier of every Shadow Make spell.")
        public float damageMultiplier = 1.05F;
        /**
         * 40 ticks is two seconds.
         */
        @Comment("Ticks of True Blindness added by a Shadow Make hit.")
        public int blindTicks = 40;
    }

    /**
     * Lance: a fan of lances fired in a volley.
     */
    public static class Lance extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1000;
        /**
         * Seconds: 4 is 80 ticks.
         */
        @Comment("Cooldown in seconds.")
        public int cooldown = 4;

        @Comment("Lances per volley.")
        public int lances = 3;
        /**
         * Three lances leave two gaps, so a default volley spreads over 6 ticks.
         */
        @Comment("Ticks between two lances of a volley. 0 fires them all at once.")
        public int intervalTicks = 3;
        /**
         * With three lances 4 degrees apart, the whole fan spans 8 degrees.
         */
        @Comment("Angle between two neighbouring lances of the fan in degrees.")
        public double fanDegrees = 4;
        /**
         * A full volley landing on one target deals 3 × 50.63 = 151.89.
         */
        @Comment("The damage of each lance.")
        public float damage = 50.63F;
        @Comment("The range of the lances in blocks.")
        public double range = 32;
        /**
         * At 2 blocks per tick a lance covers its 32-block range in 16 ticks.
         */
        @Comment("The flight speed of the lances in blocks per tick.")
        public double speed = 2;
    }

    /**
     * Shield: a flower shield in front of the caster that can stop projectiles and soften melee hits
     * from the front.
     */
    public static class Shield extends ManasSubConfig {
        /**
         * 0 means the shield goes up with no chant.
         */
        @Comment("Chant time in ticks.")
        public int castTicks = 0;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 10000;
        /**
         * 20 seconds is 400 ticks against a 120-tick shield, so about 14 seconds of cooldown
         * remain after the shield ends.
         */
        @Comment("Cooldown in seconds, counted from the cast.")
        public int cooldown = 20;

        /**
         * 120 ticks is six seconds.
         */
        @Comment("Ticks the shield lasts.")
        public int durationTicks = 120;
        @Comment("Distance of the shield in front of the caster's eyes in blocks.")
        public double distance = 2;
        @Comment("The radius of the flower shield in blocks.")
        public double radius = 1.8;
        @Comment("Whether the shield destroys projectiles that fly into it.")
        public boolean blockProjectiles = true;
        @Comment("Whether the shield also destroys spell projectiles that fly into it.")
        public boolean blockSpells = true;
        /**
         * At 0.5, a 20-damage melee hit from the front lands as 10.
         */
        @Comment("Share of melee damage from the front the shield absorbs. 0 disables it.")
        public float meleeReduction = 0.5F;
        /**
         * A cosine of 0.2 is an angle of about 78.5 degrees, so attackers within roughly 78
         * degrees either side of where the caster faces count as in front.
         */
        @Comment("How far in front an attacker must stand for the melee reduction, as the cosine of the angle off the caster's facing.")
        public double frontCosine = 0.2;
    }

    /**
     * Hammer: a hammer falls on the aimed point and strikes everything in its radius.
     */
    public static class Hammer extends ManasSubConfig {
        /**
         * 20 ticks is a one-second chant.
         */
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 14000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 12;

        @Comment("The range to the aimed point in blocks.")
        public double aimRange = 32;
        @Comment("The radius of the hammer's impact in blocks.")
        public double radius = 4;
        @Comment("The damage of the impact.")
        public float damage = 181.25F;
        /**
         * The impact comes half a second after the hammer appears.
         */
        @Comment("Ticks the hammer takes to fall.")
        public int fallTicks = 10;
        @Comment("The upward knock of the impact.")
        public double knockUp = 0.5;
    }

    /**
     * Floor: a floor of the active element at the aimed point that slows enemies on it.
     */
    public static class Floor extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 12000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 20;

        @Comment("The range to the aimed point in blocks.")
        public double aimRange = 32;
        @Comment("The radius of the floor in blocks.")
        public double radius = 8;
        /**
         * 200 ticks is ten seconds.
         */
        @Comment("Ticks the floor lasts.")
        public int durationTicks = 200;
        /**
         * Amplifier 1 is Slowness II.
         */
        @Comment("Slowness level applied to enemies on the floor, starting at 0.")
        public int slownessAmplifier = 1;
        /**
         * With 40-tick pulses, a 200-tick floor pulses five times.
         */
        @Comment("Ticks between two pulses of the variant's secondary effect (Wood, Sand and Steel).")
        public int pulseTicks = 40;
        @Comment("Damage of each pulse. 0 keeps the floor harmless.")
        public float pulseDamage = 0F;
        @Comment("Strength of the sideways slip on an Ice Make floor.")
        public double slideStrength = 0.3;
        /**
         * Every half second is every 10 ticks, so 24 freeze ticks a second, and a target reaches
         * the 140 fully frozen mark in about six seconds.
         */
        @Comment("Freeze ticks an Ice Make floor adds every half second.")
        public int iceFreezeTicks = 12;
    }

    /**
     * Cannon: a cannon the caster holds for a number of shots.
     */
    public static class Cannon extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 40000;
        /**
         * Counted once the cannon is gone, not from the cast.
         */
        @Comment("Cooldown in seconds once the cannon is gone.")
        public int cooldown = 45;

        /**
         * 200 ticks is ten seconds to spend the shots.
         */
        @Comment("Ticks the caster may hold the cannon.")
        public int holdTicks = 200;
        @Comment("Shots the cannon holds.")
        public int shots = 5;
        /**
         * Five shots need at least 4 × 8 = 32 ticks, well inside the 200-tick hold.
         */
        @Comment("Least ticks between two shots.")
        public int shotIntervalTicks = 8;
        /**
         * All five shots landing deal up to 800 in total.
         */
        @Comment("The damage of each shot.")
        public float damage = 160F;
        @Comment("The blast radius of each shot in blocks.")
        public double blastRadius = 1.5;
        @Comment("The range of a shot in blocks.")
        public double range = 48;
        /**
         * A shot crosses its 48-block range in about 19 ticks.
         */
        @Comment("The flight speed of a shot in blocks per tick.")
        public double speed = 2.5;
    }

    /**
     * Ice Molding Eagles: a flock of ice eagles that seek out prey and shatter after a while.
     */
    public static class IceMoldingEagles extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1200;
        @Comment("Cooldown in seconds.")
        public int cooldown = 6;

        /**
         * If every eagle lands, a flock deals 6 × 30.38 = 182.28.
         */
        @Comment("Eagles in one flock.")
        public int eagles = 6;
        @Comment("The damage of each eagle.")
        public float damage = 30.38F;
        /**
         * 100 ticks is five seconds; at top speed an eagle covers at most 90 blocks in that time.
         */
        @Comment("Ticks an eagle flies before it shatters on its own.")
        public int lifetimeTicks = 100;
        @Comment("The top flight speed of an eagle in blocks per tick.")
        public double speed = 0.9;
        /**
         * Higher values turn the eagle toward its prey faster; 0 would keep its heading.
         */
        @Comment("How hard an eagle turns toward its prey each tick, from 0 to 1.")
        public double turnRate = 0.22;
        @Comment("The range in blocks within which eagles pick and re-pick their prey.")
        public double seekRange = 24;
    }

    /**
     * Ice Molding Tiger: an ice tiger that bites and pounces at range.
     */
    public static class IceMoldingTiger extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 20000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 40;

        /**
         * 400 ticks is twenty seconds.
         */
        @Comment("Ticks the tiger lasts before it shatters.")
        public int lifetimeTicks = 400;
        /**
         * 60 health is thirty hearts.
         */
        @Comment("The tiger's maximum health.")
        public double maxHealth = 60;
        @Comment("The tiger's armor.")
        public double armor = 4;
        @Comment("The tiger's movement speed attribute.")
        public double speed = 0.34;
        @Comment("The damage of each bite.")
        public float biteDamage = 21.75F;
        @Comment("The damage of a landed pounce.")
        public float pounceDamage = 45.31F;
        /**
         * 80 ticks means at most one pounce every four seconds.
         */
        @Comment("Least ticks between two pounces.")
        public int pounceIntervalTicks = 80;
        /**
         * Together with pounceMaxRange, this limits pounces to targets between 3 and 10 blocks
         * away.
         */
        @Comment("The nearest a target may be for the tiger to pounce, in blocks.")
        public double pounceMinRange = 3;
        @Comment("The farthest a target may be for the tiger to pounce, in blocks.")
        public double pounceMaxRange = 10;
    }

    /**
     * Ice Molding Dragon: a dragon that circles the target area, breathes frost cones and dives at its target.
     */
    public static class IceMoldingDragon extends ManasSubConfig {
        /**
         * A three-second chant.
         */
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 63000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 90;

        /**
         * Fifteen seconds of life.
         */
        @Comment("Ticks the dragon lasts before it shatters.")
        public int lifetimeTicks = 300;
        @Comment("The range to the aimed point or target in blocks.")
        public double aimRange = 40;
        /**
         * A 7-block circle is about 44 blocks around, so one lap at 0.7 blocks per tick takes
         * about 63 ticks.
         */
        @Comment("The radius of the dragon's circling in blocks.")
        public double circleRadius = 7;
        @Comment("How high above the target area the dragon circles, in blocks.")
        public double circleHeight = 6;
        @Comment("The circling speed in blocks per tick.")
        public double flightSpeed = 0.7;

        /**
         * A 300-tick life at 60-tick intervals leaves room for about five breaths.
         */
        @Comment("Ticks between the starts of two frost breaths.")
        public int breathIntervalTicks = 60;
        /**
         * Four pulses 5 ticks apart spread one breath over 15 ticks, dealing up to 4 × 60 = 240 to
         * a target that stays in the cone.
         */
        @Comment("Damage pulses in one frost breath.")
        public int breathPulses = 4;
        @Comment("Ticks between two pulses of a frost breath.")
        public int breathPulseTicks = 5;
        @Comment("The length of the breath cone in blocks.")
        public double breathLength = 8;
        /**
         * Full width, so the cone reaches 17.5 degrees either side of its axis.
         */
        @Comment("The full width of the breath cone in degrees.")
        public double breathDegrees = 35;
        @Comment("The damage of each breath pulse.")
        public float breathDamage = 60F;
        @Comment("Extra freeze ticks each breath pulse adds on top of the Ice Make chill.")
        public int breathFreezeTicks = 60;

        @Comment("The damage of a dive bite.")
        public float diveDamage = 100F;
        @Comment("The dive speed in blocks per tick.")
        public double diveSpeed = 1.1;
    }

    /** Saucer: a disc hurled forward that turns back, cutting enemies on the way out and the way back. */
    public static class Saucer extends ManasSubConfig implements Technique {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 3000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 6;

        /**
         * Hit going out and coming back, one enemy takes 120 in total.
         */
        @Comment("The damage of the saucer to each enemy, once on the way out and once on the way back.")
        public float damage = 60F;
        @Comment("How far the saucer flies before it turns back, in blocks.")
        public double range = 20;
        /**
         * At 1.1 blocks per tick the saucer reaches its 20-block turning point in about 18 ticks.
         */
        @Comment("The flight speed of the saucer in blocks per tick.")
        public double speed = 1.1;
        @Comment("How close an enemy must pass to the saucer to be cut, in blocks.")
        public double radius = 1.2;

        /**
         * The accessors return the fields, so the Technique view always matches the config.
         */
        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
        @Override public float damage() { return damage; }
    }

    /** Bow: an arrow that pierces several enemies along its line. */
    public static class Bow extends ManasSubConfig implements Technique {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 9000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 16;

        @Comment("The damage of the arrow to each enemy it pierces.")
        public float damage = 220F;
        @Comment("The range of the arrow in blocks.")
        public double range = 64;
        @Comment("The flight speed of the arrow in blocks per tick.")
        public double speed = 4;
        /**
         * If all five pierced enemies are hit, the arrow deals 1,100 in total.
         */
        @Comment("How many enemies one arrow can pierce.")
        public int pierce = 5;
        /**
         * Width is a distance from the line, so the hit band is about 1.2 blocks across.
         */
        @Comment("How close an enemy must be to the arrow's line to be hit, in blocks.")
        public double width = 0.6;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
        @Override public float damage() { return damage; }
    }

    /** Prison: a cage that closes around one enemy and holds it for a while. */
    public static class Prison extends ManasSubConfig implements Technique {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 9000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 25;

        @Comment("The damage when the cage closes.")
        public float damage = 40F;
        @Comment("The range to the caged target in blocks.")
        public double range = 24;
        /**
         * 100 ticks with 40-tick pulses leaves room for two pulses.
         */
        @Comment("Ticks the cage holds its target.")
        public int durationTicks = 100;
        @Comment("Ticks between two pulses of the element's effect on the caged target.")
        public int pulseTicks = 40;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
        @Override public float damage() { return damage; }
    }

    /** Rampart: a wall raised in front of the caster. */
    public static class Rampart extends ManasSubConfig implements Technique {
        @Comment("Chant time in ticks.")
        public int castTicks = 15;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 7000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 20;

        @Comment("Unused: the rampart deals no damage.")
        public float damage = 0F;
        @Comment("Ticks the wall stands.")
        public int durationTicks = 240;
        /**
         * A 12 by 4 block wall covers 48 square blocks of face.
         */
        @Comment("The length of the wall in blocks.")
        public double length = 12;
        @Comment("The height of the wall in blocks.")
        public double height = 4;
        @Comment("How far in front of the caster the wall rises, in blocks.")
        public double distance = 4;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
        @Override public float damage() { return damage; }
    }

    /** Geyser: a delayed eruption at the target or aimed point that launches enemies upward. */
    public static class Geyser extends ManasSubConfig implements Technique {
        @Comment("Chant time in ticks.")
        public int castTicks = 15;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 10000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 14;

        @Comment("The damage of the eruption.")
        public float damage = 150F;
        @Comment("The range to the target or aimed point in blocks.")
        public double range = 32;
        /**
         * 12 ticks gives targets 0.6 seconds before the eruption.
         */
        @Comment("Ticks between the cast and the eruption.")
        public int delayTicks = 12;
        @Comment("The radius of the eruption in blocks.")
        public double radius = 3;
        @Comment("The upward launch of the eruption.")
        public double launch = 1.0;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
        @Override public float damage() { return damage; }
    }

    /** Twin Blades: two blades that add damage to every melee hit while they last. */
    public static class TwinBlades extends ManasSubConfig implements Technique {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 6000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 30;

        /**
         * The extra 25 is added to each melee hit.
         */
        @Comment("Extra damage each melee hit deals while the blades are held.")
        public float damage = 25F;
        /**
         * Ten seconds of blades against a thirty-second cooldown.
         */
        @Comment("Ticks the blades last.")
        public int durationTicks = 200;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
        @Override public float damage() { return damage; }
    }

    /** Grappling Hook: a hook thrown along the aimed line, followed by a pull toward it. */
    public static class GrapplingHook extends ManasSubConfig implements Technique {
        /**
         * 0 means the hook is thrown with no chant.
         */
        @Comment("Chant time in ticks.")
        public int castTicks = 0;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 2000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;

        @Comment("The damage when the hook catches an enemy.")
        public float damage = 20F;
        @Comment("The range of the hook in blocks.")
        public double range = 28;
        @Comment("The pull speed in blocks per tick.")
        public double pullSpeed = 1.4;
        /**
         * A full-range pull covers 28 − 1.8 = 26.2 blocks, about 19 ticks at 1.4 blocks per tick,
         * well under this 40-tick cap.
         */
        @Comment("The longest a pull may last, in ticks.")
        public int maxPullTicks = 40;
        @Comment("The pull stops this close to the hook, in blocks.")
        public double stopDistance = 1.8;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
        @Override public float damage() { return damage; }
    }

    /** Unlimited: a barrage of conjured weapons, with a heavy hammer every few weapons. */
    public static class Unlimited extends ManasSubConfig implements Technique {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 120000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 180;

        @Comment("The damage of each conjured weapon.")
        public float damage = 70F;
        /**
         * 100 ticks at one weapon every 4 ticks gives about 25 weapons.
         */
        @Comment("Ticks the barrage lasts.")
        public int durationTicks = 100;
        @Comment("Ticks between two conjured weapons.")
        public int shotIntervalTicks = 4;
        @Comment("The range in blocks within which the barrage picks its targets.")
        public double range = 24;
        /**
         * With 25 weapons and a hammer every sixth, about four are heavy hammers.
         */
        @Comment("Every this many weapons, a heavy hammer falls instead.")
        public int heavyEvery = 6;
        /**
         * A heavy hammer deals 70 × 2.5 = 175 at default.
         */
        @Comment("Damage multiplier of the heavy hammers.")
        public float heavyMultiplier = 2.5F;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
        @Override public float damage() { return damage; }
    }

    /**
     * The Molding creatures of the different elements, all sharing the Molding settings.
     */
    public Molding IceMoldingApe = Molding.of(30, 22000, 45, 400, 90, 6, 0.3, 24F, 70F, 90, 0);
    public Molding WoodMoldingStag = Molding.of(25, 18000, 40, 400, 60, 3, 0.38, 18F, 60F, 80, 0);
    /**
     * The last argument, 40, binds for two seconds, as noted on specialEffectTicks.
     */
    public Molding WoodMoldingThornSerpent = Molding.of(25, 16000, 40, 400, 50, 2, 0.32, 16F, 35F, 70, 40);
    /**
     * The last argument, 30, paralyses for a second and a half.
     */
    public Molding SandMoldingScorpion = Molding.of(25, 18000, 40, 400, 70, 8, 0.3, 18F, 50F, 70, 30);
    public Molding SandMoldingWyrm = Molding.of(50, 50000, 80, 320, 160, 8, 0, 30F, 110F, 60, 0);
    public Molding SteelMoldingWolfPack = Molding.of(30, 24000, 50, 400, 36, 4, 0.36, 12F, 28F, 70, 0);
    /**
     * 600 ticks gives the knight thirty seconds, the longest life of these creatures.
     */
    public Molding SteelMoldingIronKnight = Molding.of(40, 30000, 60, 600, 140, 14, 0.3, 26F, 50F, 60, 0);
    public Molding GoldMoldingLion = Molding.of(30, 26000, 50, 400, 110, 8, 0.34, 22F, 75F, 70, 0);

    /**
     * Defaults here match IceMoldingTiger's shared fields and apply only to a Molding built
     * without the factory.
     */
    public static class Molding extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 20000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 40;

        @Comment("Ticks the creature lasts before it breaks apart.")
        public int lifetimeTicks = 400;
        @Comment("The creature's maximum health.")
        public double maxHealth = 60;
        @Comment("The creature's armor.")
        public double armor = 4;
        @Comment("The creature's movement speed attribute.")
        public double speed = 0.3;

        @Comment("The damage of each basic attack.")
        public float meleeDamage = 16F;
        @Comment("The damage of the creature's special move.")
        public float specialDamage = 40F;
        @Comment("Least ticks between two special moves.")
        public int specialIntervalTicks = 80;
        /**
         * 0 gives the special move no lasting effect.
         */
        @Comment("Ticks of the special move's effect (Thorn Serpent's bind, Scorpion's paralysis).")
        public int specialEffectTicks = 0;

        /**
         * Positional parameters of the same type can be swapped without a compile error:
         * exchanging lifetime and interval, both ints, would compile silently. Check the order
         * against the field list when adding creatures.
         */
        public static Molding of(int cast, double cost, int cooldown, int lifetime, double maxHealth,
                                 double armor, double speed, float melee, float special, int interval, int effect) {
            // Each call makes a fresh object, so no two creatures share a sub-config.
            Molding m = new Molding();
            m.castTicks = cast; m.magiculeCost = cost; m.cooldown = cooldown;
            m.lifetimeTicks = lifetime; m.maxHealth = maxHealth; m.armor = armor; m.speed = speed;
            m.meleeDamage = melee; m.specialDamage = special; m.specialIntervalTicks = interval;
            m.specialEffectTicks = effect;
            return m;
        }
    }
}
