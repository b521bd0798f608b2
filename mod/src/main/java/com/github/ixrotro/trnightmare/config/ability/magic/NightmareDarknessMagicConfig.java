/*
 * Holds the settings for four darkness spells as one stored config, split into a sub-section per
 * spell. Each sub-section is a ManasSubConfig whose public fields carry their default values and
 * @Comment text. getFileName names the stored file, and get() fetches the loaded instance from
 * ConfigRegistry by class. Nothing here computes or checks the values, so the units and ranges
 * rest on the comment beside each field.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Holds the tuning for four darkness spells. Chant times and durations here are in ticks unless a
 * comment says seconds.
 */
public class NightmareDarknessMagicConfig extends SplitSkillConfig {
    @Override
    public String getFileName() {
        // The nightmare/ability/magic prefix puts this file beside the other magic configs, each
        // of which gives its own last path segment.
        return "nightmare/ability/magic/darkness";
    }

    public static NightmareDarknessMagicConfig get() {
        // The registry result is returned directly, with no fallback when no instance is registered.
        return ConfigRegistry.getConfig(NightmareDarknessMagicConfig.class);
    }

    /**
     * Each field has the same name as its nested type. The fully qualified type name leaves no
     * doubt that the declaration and the constructor mean the class and not the field.
     */
    public NightmareDarknessMagicConfig.DarkCloakedBlade DarkCloakedBlade =
            new NightmareDarknessMagicConfig.DarkCloakedBlade();
    public NightmareDarknessMagicConfig.BlackHole BlackHole =
            new NightmareDarknessMagicConfig.BlackHole();
    public NightmareDarknessMagicConfig.DimensionSlash DimensionSlash =
            new NightmareDarknessMagicConfig.DimensionSlash();
    public NightmareDarknessMagicConfig.SlashingRealm SlashingRealm =
            new NightmareDarknessMagicConfig.SlashingRealm();

    public static class DarkCloakedBlade extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 12000;
        /**
         * With the defaults, the blade stays cloaked for 20 seconds and the 30-second cooldown
         * follows, so a cast can come about once every 50 seconds.
         */
        @Comment("Cooldown in seconds, started when the darkness leaves the blade.")
        public int cooldown = 30;
        @Comment("Seconds the held weapon stays cloaked.")
        public int durationSeconds = 20;

        /**
         * At 0.3, a 40-damage melee hit adds 12 dark damage.
         */
        @Comment("Extra dark damage dealt on every melee hit, as a fraction of the hit. 0.3 is +30%.")
        public double bonusDamageFraction = 0.3;
        @Comment("Barrier bypass level of cloaked melee hits. 1.0 ignores Tensura barriers completely.")
        public float barrierBypass = 1.0f;
        @Comment("Whether a cloaked blade cuts apart a magic shield it strikes in one blow.")
        public boolean cutsShields = true;
    }

    public static class BlackHole extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 16000;
        @Comment("Cooldown in seconds, started when the vortex closes.")
        public int cooldown = 20;
        /**
         * 80 ticks is four seconds, and the 20-second cooldown starts only after the vortex
         * closes.
         */
        @Comment("Ticks the vortex stays open before it releases on its own.")
        public int durationTicks = 80;

        @Comment("Distance of the vortex in front of the caster's eyes, in blocks.")
        public double distance = 2.5;
        @Comment("Radius of the vortex in blocks.")
        public double radius = 1.8;
        /**
         * Stored projectiles and the 12-bolt limit are counted separately. A vortex can hold more
         * swallowed projectiles than it fires bolts.
         */
        @Comment("The most projectiles one vortex can hold. Anything past this is still swallowed but only feeds the dark bolts.")
        public int maxStored = 32;
        @Comment("Whether swallowed projectiles are rebuilt and flung back with their own power. When false every swallow becomes a dark bolt.")
        public boolean returnProjectiles = true;
        @Comment("The slowest speed a returned projectile is flung at, in blocks per tick.")
        public double minReturnSpeed = 1.6;
        /**
         * Returned projectiles fly at speeds between this value and minReturnSpeed, which by
         * default is 1.6 to 4.0 blocks per tick.
         */
        @Comment("The fastest speed a returned projectile is flung at, in blocks per tick.")
        public double maxReturnSpeed = 4.0;
        @Comment("Spread of returned projectiles. Higher is wider.")
        public float returnSpread = 4.0f;

        @Comment("The most dark bolts fired on release.")
        public int maxBolts = 12;
        @Comment("The dark damage of each dark bolt.")
        public float boltDamage = 54.38f;
        @Comment("The speed of dark bolts in blocks per tick.")
        public double boltSpeed = 2.2;
        /**
         * At the default 2.2 blocks per tick, a bolt covers the 48 blocks in about 22 ticks.
         */
        @Comment("The range of dark bolts in blocks.")
        public double boltRange = 48;
    }

    public static class DimensionSlash extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 42000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 45;

        @Comment("Length of the cut in blocks. It passes through walls.")
        public double length = 40;
        /**
         * A radius of 1.75 around the cut line sweeps a band about 3.5 blocks wide over the
         * 40-block length.
         */
        @Comment("How far from the line of the cut a target can stand and still be hit, in blocks.")
        public double hitRadius = 1.75;
        @Comment("The dark damage dealt to every enemy on the line.")
        public float damage = 400f;
        @Comment("Barrier bypass level of the cut. 1.0 ignores Tensura barriers completely.")
        public float barrierBypass = 1.0f;
        @Comment("Whether enemy magic shields on the line are cut apart.")
        public boolean cutsShields = true;
        @Comment("Visual width of the crescent in blocks.")
        public float crescentWidth = 7f;
    }

    public static class SlashingRealm extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 70000;
        @Comment("Cooldown in seconds, started when the realm collapses.")
        public int cooldown = 90;
        /**
         * 200 ticks is ten seconds.
         */
        @Comment("Ticks the realm stays open.")
        public int durationTicks = 200;

        @Comment("Radius of the realm in blocks.")
        public double radius = 8;
        /**
         * The realm reaches 4 blocks above and 4 below the caster, a band about 8 blocks tall
         * inside the 8-block radius.
         */
        @Comment("How far above and below the caster the realm reaches, in blocks.")
        public double height = 4;
        @Comment("The dark damage of each cut.")
        public float damage = 50f;
        /**
         * Over the 200-tick realm, one target can take at most about 20 cuts, or 20 × 50 = 1,000
         * dark damage.
         */
        @Comment("The fewest ticks between two cuts on the same target.")
        public int cutIntervalTicks = 10;
        @Comment("Barrier bypass level of each cut. 1.0 ignores Tensura barriers completely.")
        public float barrierBypass = 1.0f;
        @Comment("Whether enemy spell projectiles inside the realm are cut and destroyed.")
        public boolean cutsSpells = true;
    }
}
