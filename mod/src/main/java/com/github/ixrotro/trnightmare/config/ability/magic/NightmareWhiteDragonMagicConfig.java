/*
 * Holds the balance numbers for eight White Dragon Slayer spells and effects, each in a nested
 * ManasSubConfig with its defaults in field initializers, plus one public instance of each in the
 * outer ManasConfig. get() returns the instance registered in ConfigRegistry, or a lazily built
 * default instance when there is none, so a reader always gets an object. Chant times and some
 * durations are in ticks, while cooldowns and drains are per second. White Drive and White Dragon
 * Force hold multipliers that scale the damage figures of the other spells.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/*
 * Balance values for the White Dragon Slayer spells, read through get().
 */
public class NightmareWhiteDragonMagicConfig extends ManasConfig {
    public static NightmareWhiteDragonMagicConfig get() {
        NightmareWhiteDragonMagicConfig config = ConfigRegistry.getConfig(NightmareWhiteDragonMagicConfig.class);
        // Callers never receive null from here. When the registry has no instance they get the one
        // shared Fallback object, so they see its default values and share any changes made to its
        // fields.
        return config != null ? config : Fallback.INSTANCE;
    }

    /** Default values used while the registry has no instance of this config. */
    private static final class Fallback {
        /**
         * The holder class is initialized by the JVM only on first access to INSTANCE. The default
         * instance is therefore built once, and only when get() first finds the registry empty.
         */
        private static final NightmareWhiteDragonMagicConfig INSTANCE = new NightmareWhiteDragonMagicConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/magic/white_dragon";
    }

    /**
     * These fields are initialized in declaration order whenever an instance is created, the
     * fallback included. Each field shares its name with its nested class, so a bare name in an
     * expression here means the field.
     */
    public WhiteDragonRoar WhiteDragonRoar = new WhiteDragonRoar();
    public WhiteDragonClaw WhiteDragonClaw = new WhiteDragonClaw();
    public HolyBreath HolyBreath = new HolyBreath();
    public HolyNova HolyNova = new HolyNova();
    public WhiteDrive WhiteDrive = new WhiteDrive();
    public WhiteDragonForce WhiteDragonForce = new WhiteDragonForce();
    public HolyRay HolyRay = new HolyRay();
    public Appetite Appetite = new Appetite();

    // ====================================================================
    //   White Dragon's Roar - a beam that runs through everyone standing
    //   in front of the caster.
    // ====================================================================
    public static class WhiteDragonRoar extends ManasSubConfig {
        /**
         * Chants here are in ticks, unlike the second-based castTime in the other magic configs.
         * At 20 ticks per second the default 20 is one second, so a value copied from a castTime
         * setting must be multiplied by 20.
         */
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 14000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the beam in blocks.")
        public double range = 25;
        @Comment("The radius of the beam in blocks.")
        public double beamRadius = 1;
        @Comment("The damage to each enemy on the line.")
        public float damage = 240;
        @Comment("The damage to each enemy on the line when mastered.")
        public float masteredDamage = 360;
        /**
         * At 1.5 the roar's 240 becomes 360 against those targets, and the mastered 360 becomes
         * 540.
         */
        @Comment("Damage multiplier against undead, demons and majin. Those hits deal holy damage.")
        public float darkMultiplier = 1.5F;
    }

    // ====================================================================
    //   White Dragon Claw - one melee arc that stamps a Holy Mark into
    //   everyone it touches.
    // ====================================================================
    public static class WhiteDragonClaw extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1200;
        @Comment("Cooldown in seconds.")
        public int cooldown = 2;
        @Comment("The reach of the claw in blocks.")
        public double reach = 4.5;
        /**
         * This is a half-angle, so the default 40 covers an 80 degree arc centred on the aim.
         */
        @Comment("The half-angle of the claw's sweep in degrees.")
        public double sweepAngle = 40;
        @Comment("The damage of the claw.")
        public float damage = 100;
        @Comment("The damage of the claw when mastered.")
        public float masteredDamage = 150;
        @Comment("Seconds a Holy Mark lasts.")
        public int markSeconds = 10;
        @Comment("How far a marked target can stray from its marker in blocks before it is pulled back.")
        public double leashDistance = 6;
        @Comment("Strength of the pull back toward the marker.")
        public double leashPull = 0.35;
    }

    // ====================================================================
    //   Holy Breath - a lingering cone of light that damages and weakens
    //   the enemies inside it.
    // ====================================================================
    public static class HolyBreath extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 15;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 10000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 12;
        @Comment("The length of the breath cone in blocks.")
        public double length = 8;
        @Comment("The half-angle of the breath cone in degrees.")
        public double coneAngle = 25;
        @Comment("Ticks the breath lasts.")
        public int durationTicks = 80;
        /**
         * The default 80 tick breath lasts four seconds and spans eight 10 tick intervals, two
         * pulse intervals per second.
         */
        @Comment("Ticks between two damage pulses.")
        public int pulseTicks = 10;
        @Comment("Damage per second to enemies in the cloud.")
        public float damagePerSecond = 40;
        @Comment("Damage per second to enemies in the cloud when mastered.")
        public float masteredDamagePerSecond = 60;
        /**
         * The level is zero-based, so the default 1 is Weakness II, and one level less for bosses
         * gives Weakness I.
         */
        @Comment("Weakness level applied, starting at 0. Bosses get one level less.")
        public int weaknessAmplifier = 1;
        @Comment("Ticks of Weakness each pulse applies.")
        public int weaknessTicks = 60;
    }

    // ====================================================================
    //   Holy Nova - a punch whose blast of light throws the target away.
    // ====================================================================
    public static class HolyNova extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 9000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 8;
        @Comment("The reach of the punch in blocks.")
        public double reach = 4.5;
        @Comment("The damage of the punch.")
        public float damage = 240;
        @Comment("The damage of the punch when mastered.")
        public float masteredDamage = 360;
        @Comment("The blast that throws the target away. Bosses are never moved.")
        public double knockback = 2;
    }

    // ====================================================================
    //   White Drive - flood himself with magic light: stronger spells and
    //   greater speed, paid for by his own magicule.
    // ====================================================================
    public static class WhiteDrive extends ManasSubConfig {
        @Comment("Magicules spent to turn the drive on.")
        public double activationCost = 5000;
        /**
         * At the defaults, turning the drive on and keeping it for 30 seconds spends 5000 + 30 ×
         * 100 = 8000 magicules. That is the span between two mastery points.
         */
        @Comment("Magicules drained per second while the drive is on.")
        public double magiculePerSecond = 100;
        /**
         * At 1.2 a 240 damage roar becomes 288.
         */
        @Comment("Damage multiplier on White Dragon Slayer spells while the drive is on.")
        public float damageMultiplier = 1.2F;
        @Comment("Movement speed bonus, 0.2 is +20%.")
        public double speedBonus = 0.2;
        @Comment("Seconds of use between two mastery points.")
        public int masteryIntervalSeconds = 30;
    }

    // ====================================================================
    //   White Dragon Force - stronger spells, and Holy Marks slow their
    //   targets and drain their magicules to the marker.
    // ====================================================================
    public static class WhiteDragonForce extends ManasSubConfig {
        @Comment("Magicules spent to turn Dragon Force on.")
        public double activationCost = 30000;
        @Comment("Magicules drained per second while Dragon Force is on.")
        public double magiculePerSecond = 250;
        /**
         * This is higher than White Drive's 1.2: at 1.4 a 240 damage roar becomes 336.
         */
        @Comment("Damage multiplier on White Dragon Slayer spells while Dragon Force is on.")
        public float damageMultiplier = 1.4F;
        /**
         * The level is zero-based, so the default 1 is Slowness II, and bosses get Slowness I.
         */
        @Comment("Slowness level Holy Marks apply while Dragon Force is on, starting at 0. Bosses get one level less.")
        public int markSlownessAmplifier = 1;
        /**
         * The drain is taken from current magicules, so it shrinks as the target empties. A target
         * at 10,000 loses 200 in the first second and 196 in the next.
         */
        @Comment("Share of a marked target's current magicules drained to the marker each second while Dragon Force is on.")
        public double markDrainShare = 0.02;
        @Comment("Seconds of use between two mastery points.")
        public int masteryIntervalSeconds = 30;
    }

    // ====================================================================
    //   Holy Ray - lances of light fired at enemies in range, with a cap
    //   on the damage one target can take per cast.
    // ====================================================================
    public static class HolyRay extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 75000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The range lances look for targets in blocks.")
        public double range = 32;
        @Comment("Light lances fired.")
        public int lances = 12;
        @Comment("The damage of each lance.")
        public float lanceDamage = 60;
        @Comment("The damage of each lance when mastered.")
        public float masteredLanceDamage = 90;
        /**
         * Twelve lances at 60 total 720, so the 700 cap takes off the last 20 only when every
         * lance strikes one target. Mastered, 12 × 90 = 1080 against a cap of 1050.
         */
        @Comment("The most lance damage one target can take per cast.")
        public float targetCap = 700;
        @Comment("The most lance damage one target can take per cast when mastered.")
        public float masteredTargetCap = 1050;
        @Comment("The flight speed of the lances in blocks per tick.")
        public double speed = 1.3;
        /**
         * At 1.3 blocks per tick, 40 ticks carries a lance 52 blocks, beyond the 32 block search
         * range.
         */
        @Comment("Ticks a lance may fly before it strikes home regardless.")
        public int maxFlightTicks = 40;
    }

    // ====================================================================
    //   Appetite - regenerate magicules in the sun and by eating
    //   glowstone dust.
    // ====================================================================
    public static class Appetite extends ManasSubConfig {
        @Comment("Whether a caster who knows White Dragon's Appetite regenerates magicules in sunlight and can eat glowstone dust.")
        public boolean enabled = true;
        @Comment("Magicules regenerated per second in direct sunlight.")
        public double magiculePerSecond = 250;
        @Comment("Magicules restored by eating one glowstone dust.")
        public double magiculePerGlowstone = 2000;
        /**
         * At 20 ticks this allows one bite per second. At the defaults, eating alone could restore
         * up to 2000 magicules a second, against 250 from sunlight.
         */
        @Comment("Ticks between two bites.")
        public int cooldownTicks = 20;
    }
}
