/*
 * Declares, as one ManasConfig, the tuning values for the Nightmare battlewill arts, with one
 * nested ManasSubConfig per art. Each nested object is created with its defaults when the config
 * is constructed, and every setting is a public field with an @Comment text. Other code reads a
 * setting through the matching field, in the same way TensuraLegacyConfig reads Tensura's configs
 * (for example config.Possession.maxAttack). Doubles named as a fraction are shares of a whole, so
 * 0.35 means 35 percent. Tick counts assume the standard 20 ticks per second.
 */
package com.github.ixrotro.trnightmare.config.ability.battlewill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Per-art tuning for the Nightmare battlewill arts.
 */
public class NightmareBattlewillArtsConfig extends ManasConfig {
    /**
     * Each field has the same name as its sub-config type, so reading code looks like
     * config.MoonlessDraw.auraCost. Renaming a field breaks every such access.
     */
    public MoonlessDraw MoonlessDraw = new MoonlessDraw();
    public RisingDragon RisingDragon = new RisingDragon();
    public ThousandCuts ThousandCuts = new ThousandCuts();
    public SwallowReturn SwallowReturn = new SwallowReturn();
    public SkyWalk SkyWalk = new SkyWalk();
    public OverwhelmingPresence OverwhelmingPresence = new OverwhelmingPresence();
    /**
     * Every art's learningAuraCost defaults to 10000.0, so changing one leaves the others as they
     * are.
     */
    public FightingStyles FightingStyles = new FightingStyles();

    @Override
    public String getFileName() {
        // Slash-separated name returned to the ManasConfig base, which places these settings under
        // a nightmare/ability/battlewill path.
        return "nightmare/ability/battlewill/nightmare_battlewill_arts";
    }

    /**
     * Fighting Styles — Fortress, Gale and Drunken Fist, with a per-second aura drain while a style
     * is active.
     */
    public static class FightingStyles extends ManasSubConfig {
        /** Master switch. When false, Fighting Styles cannot be activated at all and any active style switches off. */
        @Comment("Whether Fighting Styles works at all. When false it can't be activated and any active style switches off.")
        public boolean enabled = false;

        /**
         * This field is separate from auraCostPerSecond, which covers only time while a style is
         * active.
         */
        @Comment("Aura cost while learning.")
        public double learningAuraCost = 10000.0;

        /**
         * At 20 ticks per second, 400 a second comes to 20 a tick.
         */
        @Comment("Aura drained per second while a style is active.")
        public double auraCostPerSecond = 400.0;

        /**
         * 0.35 means a hit of 100 is reduced by 35, which leaves 65.
         */
        @Comment("Fortress: fraction of damage taken removed.")
        public double fortressDamageReduction = 0.35;

        @Comment("Fortress: knockback resistance added.")
        public double fortressKnockbackResistance = 1.0;

        /**
         * Negative values lower the stat and positive ones raise it, so -0.25 here is a 25 percent
         * slowdown and Gale's 0.35 is a 35 percent speedup.
         */
        @Comment("Fortress: movement speed change (fraction).")
        public double fortressMoveSpeed = -0.25;

        @Comment("Fortress: attack speed change (fraction).")
        public double fortressAttackSpeed = -0.15;

        @Comment("Gale: movement speed change (fraction).")
        public double galeMoveSpeed = 0.35;

        @Comment("Gale: attack speed change (fraction).")
        public double galeAttackSpeed = 0.25;

        /**
         * Gale trades output for mobility: by the labels, a 100-damage hit deals 85.
         */
        @Comment("Gale: fraction of damage dealt removed.")
        public double galeDamagePenalty = 0.15;

        @Comment("Gale: chance to dodge a melee hit.")
        public double galeDodgeChance = 0.10;

        @Comment("Drunken Fist: chance to dodge a melee hit.")
        public double drunkenDodgeChance = 0.20;

        @Comment("Drunken Fist: maximum random bonus damage per hit (fraction).")
        public double drunkenMaxBonus = 0.40;

        /**
         * 0.015 per tick is 0.3 expected sidesteps a second, which is about one every 3.3 seconds.
         */
        @Comment("Drunken Fist: chance per tick of a random sidestep.")
        public double drunkenSidestepChance = 0.015;

        @Comment("Drunken Fist: sidestep velocity.")
        public double drunkenSidestepVelocity = 0.3;

        /**
         * One second is 20 ticks.
         */
        @Comment("Cooldown in seconds after turning a style off.")
        public int cooldownSeconds = 1;
    }

    /** Moonless Draw — charged dash-slash tuning. */
    public static class MoonlessDraw extends ManasSubConfig {
        @Comment("Aura cost while learning.")
        public double learningAuraCost = 10000.0;

        /**
         * This is paid on release, so by the label, charging and then cancelling is not charged
         * here.
         */
        @Comment("Aura cost of the draw, paid on release.")
        public double auraCost = 8000.0;

        /**
         * 30 ticks is 1.5 seconds of charging.
         */
        @Comment("Ticks of charge needed for a full draw.")
        public int maxChargeTicks = 30;

        @Comment("Movement speed penalty while charging (fraction).")
        public double chargeSlow = 0.6;

        @Comment("Maximum dash distance in blocks.")
        public double dashRange = 8.0;

        @Comment("Half-width of the slash line in blocks.")
        public double hitRadius = 1.4;

        @Comment("Base aura damage of a full draw.")
        public double baseDamage = 80.0;

        @Comment("Attack Damage multiplier added to the base damage.")
        public double attackMultiplier = 1.5;

        /**
         * By the labels, a draw released with no charge deals 0.4 of the full-draw damage, for
         * example 32 of the 80 base. Partial charges fall between 0.4 and 1.
         */
        @Comment("Fraction of the damage dealt with no charge.")
        public double minChargeFraction = 0.4;

        @Comment("Critical multiplier of a full draw.")
        public double fullChargeCrit = 1.5;

        @Comment("Damage multiplier against targets caught mid-swing or using an item.")
        public double counterMultiplier = 1.3;

        @Comment("Cooldown in seconds.")
        public int cooldownSeconds = 8;
    }

    /** Rising Dragon — uppercut and juggle tuning. */
    public static class RisingDragon extends ManasSubConfig {
        @Comment("Aura cost while learning.")
        public double learningAuraCost = 10000.0;

        @Comment("Aura cost per use.")
        public double auraCost = 5000.0;

        @Comment("Melee reach of the uppercut in blocks.")
        public double reach = 4.5;

        /**
         * 4 ticks is a 0.2-second wind-up.
         */
        @Comment("Ticks of crouched wind-up before the uppercut lands.")
        public int windupTicks = 4;

        @Comment("Base damage of the uppercut.")
        public double baseDamage = 60.0;

        @Comment("Attack Damage multiplier added to the base damage.")
        public double attackMultiplier = 1.0;

        @Comment("Upward launch velocity.")
        public double launchVelocity = 1.1;

        /**
         * 30 ticks gives 1.5 seconds of juggling after the launch.
         */
        @Comment("Ticks a launched target can be juggled.")
        public int juggleTicks = 30;

        /**
         * By the label, a 40-damage hit on a juggled target becomes 50.
         */
        @Comment("Damage multiplier on hits against a juggled target.")
        public double juggleMultiplier = 1.25;

        @Comment("Vertical velocity set on a juggled target when hit.")
        public double juggleLift = 0.3;

        @Comment("Cooldown in seconds.")
        public int cooldownSeconds = 6;
    }

    /** Thousand Cuts — slash chain and finishing wave tuning. */
    public static class ThousandCuts extends ManasSubConfig {
        @Comment("Aura cost while learning.")
        public double learningAuraCost = 10000.0;

        @Comment("Aura cost per slash.")
        public double auraCostPerSlash = 600.0;

        /**
         * This is charged on top of the per-slash costs. By the labels, a full 20-slash chain plus
         * the wave costs 20 × 600 + 4000 = 16000 aura.
         */
        @Comment("Aura cost of the finishing wave.")
        public double finisherAuraCost = 4000.0;

        @Comment("Ticks between slashes.")
        public int slashInterval = 3;

        /**
         * With slashInterval at 3, a full chain of 20 slashes spans about 60 ticks, or 3 seconds.
         */
        @Comment("Maximum slashes per use.")
        public int maxSlashes = 20;

        @Comment("Radius of the frontal slash arc in blocks.")
        public double arcRange = 3.0;

        @Comment("Half-angle of the frontal slash arc in degrees.")
        public double arcHalfAngle = 60.0;

        @Comment("Base damage per slash.")
        public double slashDamage = 12.0;

        @Comment("Attack Damage multiplier added per slash.")
        public double slashAttackMultiplier = 0.3;

        @Comment("Base damage of the finishing wave.")
        public double finisherDamage = 70.0;

        @Comment("Attack Damage multiplier added to the finishing wave.")
        public double finisherAttackMultiplier = 1.0;

        @Comment("Range of the finishing wave in blocks.")
        public double finisherRange = 12.0;

        @Comment("Width of the finishing wave in blocks.")
        public double finisherWidth = 4.0;

        @Comment("Speed of the finishing wave in blocks per tick.")
        public double finisherSpeed = 1.5;

        /**
         * The wave needs at least 3 of the up to 20 slashes before release.
         */
        @Comment("Slashes needed before release fires the finishing wave.")
        public int minSlashesForFinisher = 3;

        @Comment("Cooldown in seconds.")
        public int cooldownSeconds = 12;
    }

    /** Swallow Return — flying blade tuning. */
    public static class SwallowReturn extends ManasSubConfig {
        @Comment("Aura cost while learning.")
        public double learningAuraCost = 10000.0;

        @Comment("Aura cost per throw.")
        public double auraCost = 6000.0;

        /**
         * The blade flies out 14 blocks and then returns, while the sideways bow of arcWidth
         * lengthens the path it travels within flightTicks.
         */
        @Comment("How far the blade flies out in blocks.")
        public double range = 14.0;

        @Comment("How far the blade's arc bows sideways in blocks.")
        public double arcWidth = 4.0;

        /**
         * 32 ticks is 1.6 seconds for the round trip.
         */
        @Comment("Ticks for the full out-and-back flight.")
        public int flightTicks = 32;

        @Comment("Hit radius of the blade in blocks.")
        public double hitRadius = 1.2;

        @Comment("Base damage per pass.")
        public double baseDamage = 45.0;

        @Comment("Attack Damage multiplier added per pass.")
        public double attackMultiplier = 1.0;

        @Comment("Cooldown in seconds.")
        public int cooldownSeconds = 7;
    }

    /** Sky Walk — air jump tuning. */
    public static class SkyWalk extends ManasSubConfig {
        @Comment("Aura cost while learning.")
        public double learningAuraCost = 10000.0;

        /**
         * By the labels, three air jumps in one airtime cost 900 aura, and four once mastered cost
         * 1200.
         */
        @Comment("Aura cost per air jump.")
        public double auraCostPerJump = 300.0;

        @Comment("Air jumps per airtime.")
        public int maxJumps = 3;

        @Comment("Air jumps per airtime once mastered.")
        public int maxJumpsMastered = 4;

        @Comment("Upward velocity of an air jump.")
        public double jumpVelocity = 0.6;

        /**
         * With 4 ticks between jumps, three jumps take at least 8 ticks after the first.
         */
        @Comment("Minimum ticks between air jumps.")
        public int jumpSpacingTicks = 4;
    }

    /** Overwhelming Presence — force pulse tuning. */
    public static class OverwhelmingPresence extends ManasSubConfig {
        @Comment("Aura cost while learning.")
        public double learningAuraCost = 10000.0;

        @Comment("Aura cost per pulse.")
        public double auraCost = 20000.0;

        @Comment("Radius of the pulse in blocks.")
        public double radius = 16.0;

        /**
         * By the labels, with a caster at 100000 EP, mobs at 30000 or less flee. Mobs at 10000 or
         * less fall under both this threshold and stunRatio.
         */
        @Comment("Mobs at or below this fraction of the caster's EP flee.")
        public double fleeRatio = 0.3;

        @Comment("Mobs at or below this fraction of the caster's EP are stunned.")
        public double stunRatio = 0.1;

        /**
         * 120 ticks is 6 seconds of fleeing; the 60-tick stun is 3 seconds.
         */
        @Comment("Flee duration in ticks.")
        public int fleeTicks = 120;

        @Comment("Stun duration in ticks.")
        public int stunTicks = 60;

        /**
         * Here, stronger targets means those above the fleeRatio threshold. The 100-tick debuff
         * lasts 5 seconds.
         */
        @Comment("Weakness and Slowness duration in ticks on stronger targets.")
        public int debuffTicks = 100;

        @Comment("Weakness amplifier on stronger targets (1 = Weakness II).")
        public int weaknessAmplifier = 1;

        @Comment("Slowness amplifier on stronger targets (0 = Slowness I).")
        public int slownessAmplifier = 0;

        @Comment("Cooldown in seconds.")
        public int cooldownSeconds = 30;
    }
}
