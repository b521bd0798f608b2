/*
 * Holds the Paper Magic tuning values: one shared General section and four spell sections, each a
 * ManasSubConfig of public fields with default values and @Comment descriptions. Callers get an
 * instance through get(), which asks ConfigRegistry for the registered instance and otherwise
 * returns one shared instance built with default values. Cast and chant times here are in ticks,
 * while cooldowns are in seconds. General's mastery multiplier applies to every spell's base
 * damage.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmarePaperMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/paper";
    }

    /**
     * Retrieve the loaded config instance.
     * Falls back to the default values when the config file isn't loaded yet.
     */
    public static NightmarePaperMagicConfig get() {
        // ConfigRegistry.getConfig yields null when no instance of this class is registered, which
        // is the case the ternary below handles.
        NightmarePaperMagicConfig config = ConfigRegistry.getConfig(NightmarePaperMagicConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * The holder class is initialized only when it is first referenced, so the default instance is
     * built only after a lookup returns null. JVM class initialization makes it a single shared
     * instance.
     */
    private static final class Fallback {
        /**
         * Every caller that gets the fallback shares this one object, so any change to its fields
         * is seen by all later callers.
         */
        private static final NightmarePaperMagicConfig INSTANCE = new NightmarePaperMagicConfig();
    }

    public General General = new General();
    public PaperButterflies PaperButterflies = new PaperButterflies();
    public PaperWings PaperWings = new PaperWings();
    public PaperShuriken PaperShuriken = new PaperShuriken();
    public PaperSea PaperSea = new PaperSea();

    public static class General extends ManasSubConfig {
        /**
         * For example, a mastered butterfly deals 20.25 × 1.5 = 30.375 damage, and a mastered
         * shuriken deals 25.31 × 1.5 = 37.965.
         */
        @Comment("Damage multiplier for every Paper Magic spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5f;
    }

    public static class PaperButterflies extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 1000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 6;

        /**
         * If all 8 butterflies land, the target takes 8 × 20.25 = 162 damage before the mastery
         * multiplier.
         */
        @Comment("Number of butterflies released.")
        public int count = 8;
        @Comment("Damage of each butterfly.")
        public float damage = 20.25f;
        @Comment("Ticks of Blindness applied on hit. 0 disables it.")
        public int blindnessTicks = 40;
        @Comment("Range in blocks within which butterflies look for enemies.")
        public double range = 20.0;
        @Comment("Flight speed in blocks per tick.")
        public double speed = 0.55;
        /**
         * 100 ticks is 5 seconds, and at 0.55 blocks per tick a butterfly can fly 55 blocks before
         * it falls apart.
         */
        @Comment("Ticks a butterfly lives before it unfolds and falls apart.")
        public int lifetimeTicks = 100;
    }

    public static class PaperWings extends ManasSubConfig {
        @Comment("Magicules drained every second while the wings are out.")
        public double magiculePerSecond = 40.0;

        @Comment("Ticks of fall damage immunity after the wings fold away.")
        public int fallImmunityTicks = 60;

        /**
         * At 30 seconds, ten minutes of flight yields 20 mastery points.
         */
        @Comment("Every this many seconds of flight grants one mastery point. 0 disables it.")
        public int masteryIntervalSeconds = 30;
    }

    public static class PaperShuriken extends ManasSubConfig {
        /**
         * A cast time of 0 ticks means the fan goes out with no chant delay.
         */
        @Comment("Cast time in ticks.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 600.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 2;

        @Comment("Number of shuriken in the fan.")
        public int count = 5;
        @Comment("Damage of each shuriken.")
        public float damage = 25.31f;
        @Comment("Total width of the fan in degrees.")
        public double spreadDegrees = 40.0;
        @Comment("Flight speed in blocks per tick.")
        public double speed = 1.8;
        /**
         * At 1.8 blocks per tick, a shuriken covers 32 blocks in about 18 ticks.
         */
        @Comment("Maximum flight distance in blocks.")
        public double range = 32.0;
    }

    public static class PaperSea extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost.")
        public double magiculeCost = 70000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 90;

        /**
         * Aimed at the full 40 blocks, the field's 12-block radius can stretch to 52 blocks from
         * the caster.
         */
        @Comment("How far away the sea can be aimed, in blocks.")
        public double aimRange = 40.0;
        @Comment("Radius of the field of explosive tags in blocks.")
        public double radius = 12.0;
        /**
         * With these defaults, the waves go off at ticks 40, 52 and 64 after the cast. An enemy
         * that stays inside for all three takes 3 × 300 = 900 damage.
         */
        @Comment("Ticks after the cast before the first wave detonates.")
        public int armTicks = 40;
        @Comment("Number of detonation waves.")
        public int waves = 3;
        @Comment("Ticks between waves.")
        public int waveInterval = 12;
        @Comment("Damage of each wave to every enemy inside the field. No blocks are ever damaged.")
        public float damage = 300.0f;
        /**
         * The field spans 6 blocks above and 6 below the aimed ground, a band 12 blocks tall.
         */
        @Comment("How far above and below the aimed ground the field reaches, in blocks.")
        public double height = 6.0;
        @Comment("Knockback of each wave. Entities tagged no_forced_move are never moved.")
        public double knockback = 0.5;
    }
}
