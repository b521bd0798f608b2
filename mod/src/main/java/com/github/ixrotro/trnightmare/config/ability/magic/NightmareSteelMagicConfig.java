/*
 * Holds the Steel Magic tunables as one public sub-config field per spell or ability, each field
 * an instance of a static nested ManasSubConfig class whose annotated public fields carry the
 * defaults. get asks ConfigRegistry for the registered instance and returns a single default-built
 * instance held in the Fallback holder when that lookup gives null, so callers always get an
 * object. Unlike the Spellcraft config, this one overrides getFileName but not fileFor, leaving
 * key routing to SplitSkillConfig.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Tunables for the Steel Magic spells, Iron Dragon's Appetite and Iron Dragon Force.
 */
public class NightmareSteelMagicConfig extends SplitSkillConfig {
    @Override
    public String getFileName() {
        // Sits beside spellcraft under the same nightmare/ability/magic path.
        return "nightmare/ability/magic/steel";
    }

    public static NightmareSteelMagicConfig get() {
        var c = ConfigRegistry.getConfig(NightmareSteelMagicConfig.class);
        // A null registry result is replaced by the fallback. That object is shared, so any write
        // to its fields is seen by every later caller that also falls back.
        return c != null ? c : Fallback.INSTANCE;
    }

    /**
     * Holder idiom: the JVM initializes Fallback, and so builds INSTANCE, only the first time get
     * reads it. Class initialization runs once even with concurrent callers, so a run with a
     * registered config never constructs the default.
     */
    private static final class Fallback {
        private static final NightmareSteelMagicConfig INSTANCE = new NightmareSteelMagicConfig();
    }

    // ── Skill spells ──

    public IronDragonRoar IronDragonRoar = new IronDragonRoar();

    /**
     * durationTicks 40 over pulseTicks 10 is four pulse intervals. At 54.38 per pulse that is
     * about 217.5 over four pulses, or 290 when mastered.
     */
    public static class IronDragonRoar extends ManasSubConfig {
        /**
         * 20 ticks is a one-second chant.
         */
        @Comment("Chant time in ticks.") public int castTicks = 20;
        @Comment("Magicule cost to cast.") public double magiculeCost = 12000.0;
        @Comment("Cooldown in seconds.") public int cooldown = 10;
        @Comment("The length of the breath cone in blocks.") public double length = 14;
        /**
         * This is a half-angle, so 22 makes a 44-degree cone. DemonLogs' coneDegrees is a full
         * width instead.
         */
        @Comment("The half-angle of the breath cone in degrees.") public double coneAngle = 22;
        @Comment("Ticks the breath lasts.") public int durationTicks = 40;
        @Comment("Ticks between two damage pulses.") public int pulseTicks = 10;
        @Comment("The damage of each pulse.") public float pulseDamage = 54.38f;
        /**
         * 100.0f * 0.725f is evaluated in float arithmetic when the object is built, giving about
         * 72.5.
         */
        @Comment("The damage of each pulse when mastered.") public float masteredPulseDamage = 100.0f * 0.725f;
        /**
         * The shred applies per piece, so a target wearing four pieces loses 48 durability in
         * total each pulse.
         */
        @Comment("Extra durability damage dealt to every worn armour piece of each target per pulse.") public int armorShred = 12;
        @Comment("The push of each pulse.") public double knockback = 0.35;
    }

    /**
     * Each field shares its nested class's name. In expression context a simple name such as
     * IronDragonClub resolves to the field, while in new IronDragonClub() and other type positions
     * it names the class.
     */
    public IronDragonClub IronDragonClub = new IronDragonClub();

    public static class IronDragonClub extends ManasSubConfig {
        @Comment("Magicule cost to cast.") public double magiculeCost = 800.0;
        @Comment("Cooldown in seconds.") public int cooldown = 2;
        @Comment("The reach of the thrust in blocks.") public double reach = 6;
        @Comment("The radius of the pillar's hit area in blocks.") public double radius = 0.9;
        /**
         * Evaluated in float, 150 × 0.75 × 0.9 gives about 101.25, while the mastered value is a
         * plain 135.
         */
        @Comment("The damage of the thrust.") public float damage = 150.0f * 0.75f * 0.9f;
        @Comment("The damage of the thrust when mastered.") public float masteredDamage = 135.0f;
        @Comment("The knockback of the thrust.") public double knockback = 2.2;
    }

    public IronDragonSword IronDragonSword = new IronDragonSword();

    public static class IronDragonSword extends ManasSubConfig {
        /**
         * 0 means no chant time.
         */
        @Comment("Chant time in ticks.") public int castTicks = 0;
        @Comment("Magicule cost to cast.") public double magiculeCost = 10000.0;
        /**
         * The cooldown counts from when the blade fades, so with the defaults a recast comes 15 +
         * 20 = 35 seconds after the cast.
         */
        @Comment("Cooldown in seconds once the blade fades.") public int cooldown = 20;
        @Comment("Seconds the blade lasts.") public int durationSeconds = 15;
        @Comment("Extra empty-hand melee reach in blocks.") public double extraReach = 2.0;
        /**
         * A 10-damage empty-hand hit becomes 14, or 16 when mastered.
         */
        @Comment("Empty-hand melee damage multiplier.") public double damageMultiplier = 1.4;
        @Comment("Empty-hand melee damage multiplier when mastered.") public double masteredDamageMultiplier = 1.6;
        /**
         * A float share: 0.5 would let half of each hit through.
         */
        @Comment("Share of each blade hit that passes straight through Multilayer Barriers. 1 lets the whole hit through.") public float barrierBypass = 1.0f;
    }

    public IronDragonScales IronDragonScales = new IronDragonScales();

    public static class IronDragonScales extends ManasSubConfig {
        /**
         * At 120 per second, each 30-second mastery interval costs 3600 magicules of upkeep.
         */
        @Comment("Magicule drained per second while the scales are on.") public double magiculePerSecond = 120.0;
        @Comment("Armour granted.") public double armor = 10.0;
        @Comment("Armour toughness granted.") public double toughness = 6.0;
        @Comment("Seconds the scales stay red-hot after the wearer takes fire damage.") public int hotSeconds = 5;
        @Comment("Fire damage dealt to a melee attacker while the scales are red-hot.") public float burnDamage = 18.13f;
        @Comment("Seconds a melee attacker is set on fire while the scales are red-hot.") public float igniteSeconds = 3.0f;
        @Comment("Seconds of wear between two mastery points.") public int masteryIntervalSeconds = 30;
    }

    public IronGodSword IronGodSword = new IronGodSword();

    public static class IronGodSword extends ManasSubConfig {
        /**
         * 60 ticks is a three-second chant.
         */
        @Comment("Chant time in ticks.") public int castTicks = 60;
        @Comment("Magicule cost to cast.") public double magiculeCost = 70000.0;
        @Comment("Cooldown in seconds.") public int cooldown = 60;
        @Comment("The reach of the swing in blocks.") public double reach = 10;
        @Comment("The width of the swing arc in degrees.") public double arcDegrees = 180;
        /**
         * 800 × 0.75 is exactly 600 in float.
         */
        @Comment("The damage of the swing.") public float damage = 800f * 0.75f;
        @Comment("Ticks the swing takes to sweep the whole arc.") public int swingTicks = 8;
        @Comment("The knockback of the swing.") public double knockback = 2.0;
        @Comment("How far above and below the caster the swing reaches in blocks.") public double height = 4.0;
    }

    public SteelSpikeVolley SteelSpikeVolley = new SteelSpikeVolley();

    public static class SteelSpikeVolley extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 10;
        @Comment("Magicule cost to cast.") public double magiculeCost = 700.0;
        @Comment("Cooldown in seconds.") public int cooldown = 2;
        /**
         * Five spikes at 25.31 each total 126.55 if all land, or 185.65 when mastered.
         */
        @Comment("Spikes per volley.") public int spikes = 5;
        @Comment("The spread of the volley in degrees.") public double spreadDegrees = 6;
        @Comment("The damage of each spike.") public float damage = 25.31f;
        @Comment("The damage of each spike when mastered.") public float masteredDamage = 37.13f;
        @Comment("The range of the spikes in blocks.") public double range = 32;
        /**
         * At 2.2 blocks per tick, a spike covers the 32-block range in about 15 ticks.
         */
        @Comment("The flight speed of the spikes in blocks per tick.") public double speed = 2.2;
        @Comment("Ticks of Bleeding added by each lodged spike.") public int bleedTicks = 60;
        @Comment("Seconds a lodged spike stays visible.") public int lodgeSeconds = 3;
    }

    public SteelThornField SteelThornField = new SteelThornField();

    public static class SteelThornField extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 14000.0;
        @Comment("Cooldown in seconds.") public int cooldown = 16;
        @Comment("The range to the aimed point in blocks.") public double aimRange = 32;
        @Comment("The radius of the field in blocks.") public double radius = 6.0;
        @Comment("Seconds the field lasts.") public int durationSeconds = 8;
        /**
         * An enemy that stays inside for the full 8 seconds takes 174 damage at 21.75 per second.
         */
        @Comment("Damage per second to enemies inside the field.") public float damagePerSecond = 21.75f;
        /**
         * Amplifier 0 is the first level, so 2 is the third level of Slowness.
         */
        @Comment("Slowness level applied to enemies inside the field, starting at 0.") public int slownessAmplifier = 2;
    }

    public BladeRain BladeRain = new BladeRain();

    public static class BladeRain extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 40;
        @Comment("Magicule cost to cast.") public double magiculeCost = 20000.0;
        @Comment("Cooldown in seconds.") public int cooldown = 20;
        @Comment("The range to the aimed point in blocks.") public double aimRange = 40;
        @Comment("The radius of the area the swords fall on in blocks.") public double radius = 8;
        @Comment("Swords that fall.") public int swords = 20;
        @Comment("Ticks over which the swords fall.") public int durationTicks = 60;
        @Comment("Ticks a sword takes to fall.") public int fallTicks = 8;
        @Comment("The damage of each sword.") public float damage = 45.31f;
        @Comment("The radius each sword strikes on landing in blocks.") public double impactRadius = 1.6;
        /**
         * The cap limits one enemy to 6 × 45.31 = 271.86 damage per cast, out of 20 swords
         * falling.
         */
        @Comment("The most sword hits one enemy can take per cast.") public int maxHitsPerTarget = 6;
    }

    // ── Iron Dragon's Appetite ──

    public Appetite Appetite = new Appetite();

    public static class Appetite extends ManasSubConfig {
        @Comment("Whether a caster who learned Iron Dragon's Appetite can eat iron to restore magicules and health.") public boolean enabled = true;
        @Comment("Whether a player with no Dragon Slayer origin who knows any Steel Magic spell can still eat iron without learning Iron Dragon's Appetite.") public boolean legacySteelFallback = true;
        /**
         * At 2000 per ingot, a nugget restores about 222.2 magicules and a block 18000. For
         * health, a nugget restores about 0.22 and a block 18.
         */
        @Comment("Magicules restored by eating one iron ingot or raw iron. Nuggets restore a ninth, blocks nine times as much.") public double magiculePerIngot = 2000.0;
        @Comment("Health restored by eating one iron ingot or raw iron. Nuggets restore a ninth, blocks nine times as much.") public float healthPerIngot = 2.0f;
        /**
         * 20 ticks allows one bite per second.
         */
        @Comment("Ticks between two bites.") public int cooldownTicks = 20;
    }

    // ── Iron Dragon Force ──

    public IronDragonForce IronDragonForce = new IronDragonForce();

    public static class IronDragonForce extends ManasSubConfig {
        /**
         * With the defaults, waking costs 30000 and each 30-second mastery interval drains another
         * 7500.
         */
        @Comment("Magicules spent to awaken Dragon Force.") public double activationCost = 30000.0;
        @Comment("Magicules drained per second while Dragon Force is awake.") public double magiculePerSecond = 250.0;
        @Comment("Damage multiplier for Iron Dragon Slayer spells while Dragon Force is awake.") public float damageMultiplier = 1.4f;
        @Comment("Knockback resistance granted while Dragon Force is awake. 1 is full immunity.") public double knockbackResistance = 0.3;
        @Comment("Extra melee reach in blocks while Dragon Force is awake.") public double extraReach = 1.5;
        @Comment("Seconds awake between two mastery points.") public int masteryIntervalSeconds = 30;
    }

    // ── Demon Logs ──

    public DemonLogs DemonLogs = new DemonLogs();

    public static class DemonLogs extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 40;
        @Comment("Magicule cost to cast.") public double magiculeCost = 75000.0;
        @Comment("Cooldown in seconds.") public int cooldown = 60;
        @Comment("The length of the eruption in blocks.") public double length = 10.0;
        @Comment("The full width of the eruption cone in degrees.") public double coneDegrees = 40;
        /**
         * eruptTicks 20 over pulseTicks 4 gives five pulse intervals.
         */
        @Comment("Ticks the shards take to erupt along the whole length.") public int eruptTicks = 20;
        @Comment("Ticks between two damage pulses.") public int pulseTicks = 4;
        /**
         * 700 is the cap per enemy for the whole cast, or 1050 when mastered at 1.5.
         */
        @Comment("Total damage one enemy can take from the whole cast.") public float totalDamage = 700.0f;
        @Comment("Damage multiplier when the spell is mastered.") public float masteredDamageMultiplier = 1.5f;
        /**
         * Bosses take a third of 0.25, about 0.083.
         */
        @Comment("Upward push of each eruption pulse. Bosses take a third.") public double knockUp = 0.25;
        @Comment("Seconds the spike field stays after the eruption.") public int fieldSeconds = 3;
        @Comment("Ticks of Bleeding added to enemies struck by the shards or standing in the spike field.") public int bleedTicks = 80;
        /**
         * 0 is the first Bleeding level.
         */
        @Comment("Bleeding level applied, starting at 0.") public int bleedAmplifier = 0;
    }
}
