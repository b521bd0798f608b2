/*
 * Holds the tuning values for four nuclear-element spells, each in its own nested ManasSubConfig
 * section made of public fields with default values and @Comment descriptions. Other code reaches
 * a section through the public field on an instance and reads or changes its values there. Cast
 * times are given in seconds, while charge, compression, ray and field durations are given in
 * ticks, so readers must convert between the two units. Three of the sections share the same eight
 * cast-time fields, split by daemon lord versus non-daemon and by mastery and chant annulment.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareNuclearMagicConfig extends ManasConfig {

    @Override
    public String getFileName() {
        // The slash-separated name shares its nightmare/ability/magic prefix with the paper and
        // poison configs and differs only in its last segment.
        return "nightmare/ability/magic/nuclear";
    }

    /**
     * The field has the same name as its nested type, which Java allows. Where the name could mean
     * either, an expression such as MeltSlash.castTime resolves to this field and not to the
     * class.
     */
    public MeltSlash MeltSlash = new MeltSlash();

    public static class MeltSlash extends ManasSubConfig {
        /**
         * MeltSlash has one cast time and a flat cost, unlike the later sections, which split cast
         * time eight ways and scale with charge level.
         */
        @Comment("Cast time in seconds.")
        public int castTime = 6;

        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 10000.0;

        @Comment("The nuclear damage of the strike.")
        public float nuclearDamage = 150.0f;

        /**
         * The value is a percentage on a 0 to 100 scale, so 70.0 means 70 percent, while
         * DeathStreak.survivalChance uses a 0 to 1 fraction.
         */
        @Comment("Percentage of damage the cooks SHP.")
        public double cookPerc = 70.0;
    }

    /**
     * The type is written qualified here and unqualified in the other field declarations, but both
     * forms name the same nested class.
     */
    public NightmareNuclearMagicConfig.NuclearFlame NuclearFlame = new NuclearFlame();

    public static class NuclearFlame extends ManasSubConfig {
        /**
         * Mastery and chant annulment each halve the base cast time (14 to 7 for non-daemons, 10
         * to 5 for daemon lords), and the two together give 4 and 2.
         */
        @Comment("Cast time in seconds for non-daemons.")
        public int castTime = 14;

        @Comment("Cast time in seconds for non-daemons with mastery.")
        public int castTimeMastered = 7;

        @Comment("Cast time in seconds for non-daemons with chant annulment.")
        public int castTimeAnnuled = 7;

        @Comment("Cast time in seconds for non-daemons with both mastery and annulment.")
        public int castTimeBoth = 4;

        @Comment("Cast time in seconds for daemon lords.")
        public int daemonCastTime = 10;

        @Comment("Cast time in seconds for daemon lords with mastery.")
        public int daemonCastTimeMastered = 5;

        @Comment("Cast time in seconds for daemon lords with chant annulment.")
        public int daemonCastTimeAnnuled = 5;

        @Comment("Cast time in seconds for daemon lords with both mastery and annulment.")
        public int daemonCastTimeBoth = 2;

        /**
         * By the per-level wording, a full charge of maxChargeLevels 8 costs 8 × 15000 = 120000
         * magicules and deals 8 × 125 = 1000 nuclear damage.
         */
        @Comment("Magicule Cost to cast per level.")
        public double magiculeCost = 15000.0;

        @Comment("The explosion radius in blocks of the fireball.")
        public float explosionRadius = 5.0f;

        @Comment("The nuclear damage of the strike per level.")
        public float nuclearDamage = 125.0f;

        /**
         * 40 ticks is 2 seconds at Minecraft's 20 ticks per second, so reaching level 8 takes 320
         * ticks, or 16 seconds of holding after the cast time.
         */
        @Comment("Charge level increases per 2 seconds of holding after cast time.")
        public int chargeTicksPerLevel = 40;

        @Comment("Maximum charge levels.")
        public int maxChargeLevels = 8;

        /**
         * The Grand Flame Array values that follow are separate from the per-level values above.
         * Each one is a flat amount and does not scale with charge.
         */
        @Comment("The EP required to cast Grand Flame Array.")
        public double arrayEpRequirement = 2000000.0;

        /**
         * The default already sits at the stated cap of 10, so this value can only be lowered.
         */
        @Comment("The amount of Nuclear Flames from Grand Flame Array (10 at most).")
        public int arrayFlames = 10;

        @Comment("The Cost of Grand Flame Array.")
        public double arrayMagiculeCost = 300000.0;

        @Comment("The Nuclear Damage of each Nuclear Flame from Grand Flame Array.")
        public float arrayDamage = 500.0f;

        @Comment("The explosion radius of each Nuclear Flame from Grand Flame Array (in blocks).")
        public float arrayRadius = 12.0f;

        @Comment("The range of Grand Flame Array (in blocks).")
        public double arrayRange = 64.0;

        /**
         * Unlike the charge fields, arrayMinCastTime and arrayCooldown are given in seconds.
         */
        @Comment("The shortest Cast Time of Grand Flame Array (in seconds).")
        public int arrayMinCastTime = 3;

        @Comment("The Cooldown of Grand Flame Array (in seconds).")
        public int arrayCooldown = 90;
    }

    public DeathStreak DeathStreak = new DeathStreak();

    public static class DeathStreak extends ManasSubConfig {
        @Comment("Cast time in seconds for non-daemons.")
        public int castTime = 14;

        @Comment("Cast time in seconds for non-daemons with mastery.")
        public int castTimeMastered = 7;

        @Comment("Cast time in seconds for non-daemons with chant annulment.")
        public int castTimeAnnuled = 7;

        @Comment("Cast time in seconds for non-daemons with both mastery and annulment.")
        public int castTimeBoth = 4;

        @Comment("Cast time in seconds for daemon lords.")
        public int daemonCastTime = 10;

        @Comment("Cast time in seconds for daemon lords with mastery.")
        public int daemonCastTimeMastered = 5;

        @Comment("Cast time in seconds for daemon lords with chant annulment.")
        public int daemonCastTimeAnnuled = 5;

        @Comment("Cast time in seconds for daemon lords with both mastery and annulment.")
        public int daemonCastTimeBoth = 2;

        /**
         * At the maximum of 8 levels, the cost is 8 × 20000 = 160000 magicules.
         */
        @Comment("Magicule cost to cast per charge level.")
        public double magiculeCost = 20000.0;

        /**
         * Unlike NuclearFlame and GravityCollapse, this damage is described without a per-level
         * factor.
         */
        @Comment("The nuclear damage of the death ray.")
        public float nuclearDamage = 1500.0f;

        @Comment("The range of the death ray in blocks.")
        public double rayRange = 96.0;

        @Comment("The width of the death ray in blocks.")
        public float rayBaseWidth = 1.0f;

        /**
         * Going by the stated rates, a full 8-level ray is 1.0 + 8 × 0.35 = 3.8 blocks wide.
         */
        @Comment("The extra width of the death ray per charge level.")
        public float rayWidthPerLevel = 0.35f;

        /**
         * Compression and ray time together span 8 + 30 = 38 ticks, just under 2 seconds.
         */
        @Comment("Ticks the Abyss Core takes to compress.")
        public int compressTicks = 8;

        @Comment("The duration of the death ray in ticks.")
        public int rayTicks = 30;

        @Comment("Ticks held per charge level.")
        public int chargeTicksPerLevel = 40;

        @Comment("Maximum charge levels.")
        public int maxChargeLevels = 8;

        @Comment("The barrier bypass level of the death ray.")
        public float barrierBypass = 6.0f;

        @Comment("Whether the death ray hits allies.")
        public boolean hitsAllies = true;

        @Comment("Cooldown in seconds.")
        public int cooldown = 30;

        @Comment("Whether the death ray ignores death prevention.")
        public boolean bypassDeathPrevention = true;

        /**
         * This is a fraction from 0 to 1, so 0.01 gives one rebirth in a hundred kills.
         */
        @Comment("The chance a killed creature is reborn as a Majin. 0.01 = 1%")
        public double survivalChance = 0.01;
    }

    public GravityCollapse GravityCollapse = new GravityCollapse();

    public static class GravityCollapse extends ManasSubConfig {
        @Comment("Cast time in seconds for non-daemons.")
        public int castTime = 14;

        @Comment("Cast time in seconds for non-daemons with mastery.")
        public int castTimeMastered = 7;

        @Comment("Cast time in seconds for non-daemons with chant annulment.")
        public int castTimeAnnuled = 7;

        @Comment("Cast time in seconds for non-daemons with both mastery and annulment.")
        public int castTimeBoth = 4;

        @Comment("Cast time in seconds for daemon lords.")
        public int daemonCastTime = 10;

        @Comment("Cast time in seconds for daemon lords with mastery.")
        public int daemonCastTimeMastered = 5;

        @Comment("Cast time in seconds for daemon lords with chant annulment.")
        public int daemonCastTimeAnnuled = 5;

        @Comment("Cast time in seconds for daemon lords with both mastery and annulment.")
        public int daemonCastTimeBoth = 2;

        @Comment("Magicule cost to cast per charge level.")
        public double magiculeCost = 25000.0;

        /**
         * At 8 levels, the supernova deals 8 × 187.5 = 1500 damage, which matches DeathStreak's
         * flat 1500. It spans an 8 × 12 = 96 block radius and costs 8 × 25000 = 200000 magicules.
         */
        @Comment("The nuclear damage of the supernova per charge level.")
        public float nuclearDamage = 187.5f;

        @Comment("The radius of the supernova per charge level.")
        public float radiusPerLevel = 12.0f;

        @Comment("Ticks held per charge level.")
        public int chargeTicksPerLevel = 40;

        @Comment("Maximum charge levels.")
        public int maxChargeLevels = 8;

        /**
         * At 1.2 blocks per tick, the core needs about 64 / 1.2 ≈ 53 ticks, roughly 2.7 seconds,
         * to reach its full range.
         */
        @Comment("The speed of the core (blocks per tick).")
        public double projectileSpeed = 1.2;

        @Comment("The range of the core in blocks.")
        public double projectileRange = 64.0;

        /**
         * The field lasts 40 ticks (2 seconds), and the tempest lasts 20 ticks (1 second).
         */
        @Comment("The duration of the supergravity field in ticks.")
        public int fieldTicks = 40;

        @Comment("The duration of the inverted tempest in ticks.")
        public int collapseTicks = 20;

        @Comment("The downward force of the supergravity field.")
        public double crushForce = 1.5;

        @Comment("The inward pull of the inverted tempest.")
        public double collapsePull = 0.45;

        @Comment("The barrier bypass level of the supernova.")
        public float barrierBypass = 6.0f;

        @Comment("Whether the supernova hits allies.")
        public boolean hitsAllies = true;

        @Comment("Cooldown in seconds.")
        public int cooldown = 40;
    }
}
