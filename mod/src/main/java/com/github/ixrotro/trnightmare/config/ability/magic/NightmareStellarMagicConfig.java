/*
 * Holds the tuning values for a set of star-themed spells as a ManasCore config, with one
 * sub-config object per spell plus a General group shared by all of them. Callers reach the values
 * through get(), which returns the instance held by ConfigRegistry or, when none is registered, a
 * default-built instance. Timings are mixed: cast, pull and fall times are in ticks, while
 * cooldowns and some durations are in seconds, so convert units before comparing them.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareStellarMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // ManasConfig asks for this name, so changing it changes which stored config this class is
        // tied to.
        return "nightmare/ability/magic/stellar";
    }

    /**
     * Never returns null, so callers can read fields directly. Before registration, or if
     * registration fails, the result only holds the field defaults below, not loaded values.
     */
    public static NightmareStellarMagicConfig get() {
        NightmareStellarMagicConfig config = ConfigRegistry.getConfig(NightmareStellarMagicConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Holder class: the JVM initialises it on the first access to INSTANCE. The fallback is
     * therefore built only when get() first needs it, and class-initialisation rules make that
     * build thread-safe.
     */
    private static final class Fallback {
        private static final NightmareStellarMagicConfig INSTANCE = new NightmareStellarMagicConfig();
    }

    /**
     * Each field shares its type's name. Java reads the name as the field in expressions such as
     * config.General.masteredDamageMultiplier. Every group is built at construction, so none is
     * null.
     */
    public General General = new General();
    public StarfallRush StarfallRush = new StarfallRush();
    public BlackStar BlackStar = new BlackStar();
    public SevenStarJudgement SevenStarJudgement = new SevenStarJudgement();
    public ConstellationMark ConstellationMark = new ConstellationMark();
    public FallingHeaven FallingHeaven = new FallingHeaven();
    public StarlightBlessing StarlightBlessing = new StarlightBlessing();

    public static class General extends ManasSubConfig {
        /**
         * As a plain product, mastered Starfall Rush would deal 54.38 × 1.5 = 81.57.
         */
        @Comment("Damage multiplier for every Star Magic spell once that spell is mastered.") public float masteredDamageMultiplier = 1.5f;
    }

    public static class StarfallRush extends ManasSubConfig {
        @Comment("Cast time in ticks.") public int castTicks = 10;
        @Comment("Magicule cost.") public double magiculeCost = 12_000;
        /**
         * Cooldowns are in seconds, unlike castTicks. At Minecraft's 20 ticks per second, 12
         * seconds is 240 ticks.
         */
        @Comment("Cooldown in seconds.") public int cooldown = 12;
        /**
         * 100 ticks is 5 seconds.
         */
        @Comment("How long the rush lasts in ticks.") public int durationTicks = 100;
        /**
         * With 2.5 meaning +250%, total speed becomes 3.5 times the base speed.
         */
        @Comment("Movement speed bonus while rushing, multiplied onto total speed. 2.5 means +250%.") public double speedBonus = 2.5;
        @Comment("Extra step height while rushing, so the caster runs up blocks without slowing.") public double stepHeight = 0.6;
        @Comment("Space damage dealt to each enemy the caster passes through. Each enemy is hit at most once per rush.") public float damage = 54.38f;
        @Comment("Extra reach around the caster's body that still counts as passing through, in blocks.") public double hitRadius = 0.6;
        @Comment("Knockback given to enemies the caster passes through. Entities tagged no_forced_move are never moved.") public double knockback = 0.6;
        @Comment("Ticks of fall damage immunity kept after the rush ends.") public int fallImmunityTicks = 40;
    }

    public static class BlackStar extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost.") public double magiculeCost = 16_000;
        @Comment("Cooldown in seconds.") public int cooldown = 15;
        @Comment("How far away the sphere can be placed, in blocks.") public double aimRange = 32.0;
        @Comment("How high above the aimed ground the sphere hangs, in blocks.") public double hoverHeight = 1.5;
        /**
         * At pullStrength 0.32, 60 ticks of pull add up to 19.2 blocks. That is more than the
         * 8-block pullRadius, so an enemy at the edge can be drawn all the way in before the
         * implosion.
         */
        @Comment("Ticks the sphere pulls before it implodes.") public int pullTicks = 60;
        @Comment("Enemies within this many blocks are pulled inward.") public double pullRadius = 8.0;
        @Comment("Pull strength in blocks per tick. Entities tagged no_forced_move are never moved.") public double pullStrength = 0.32;
        @Comment("Radius of the implosion in blocks.") public double implosionRadius = 5.0;
        @Comment("Gravity damage of the implosion.") public float damage = 217.5f;
    }

    public static class SevenStarJudgement extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 60;
        @Comment("Magicule cost.") public double magiculeCost = 63_000;
        @Comment("Cooldown in seconds.") public int cooldown = 60;
        @Comment("How far away the pattern can be centred, in blocks.") public double aimRange = 40.0;
        @Comment("Half the width of the Big Dipper pattern, in blocks.") public double spread = 7.0;
        @Comment("How high above the aimed ground the magic circles appear, in blocks.") public double height = 14.0;
        @Comment("Radius of each pillar of starlight, in blocks. Overlapping pillars stack their damage.") public double pillarRadius = 2.5;
        @Comment("Space damage of each pillar.") public float damage = 160.0f;
        @Comment("Ticks after the cast before the first pillar falls.") public int firstPillarDelay = 24;
        /**
         * If seven pillars fall, the last one lands at 24 + 6 × 4 = 48 ticks after the cast.
         */
        @Comment("Ticks between pillars.") public int pillarInterval = 4;
    }

    public static class ConstellationMark extends ManasSubConfig {
        @Comment("Cast time in ticks to plant a mark.") public int castTicks = 10;
        @Comment("Magicule cost of each mark.") public double magiculeCost = 800;
        @Comment("Cooldown in seconds after planting a mark.") public int cooldown = 1;
        @Comment("How far away an enemy can be marked, in blocks.") public double range = 24.0;
        /**
         * A full stack detonates for 5 × 67.5 = 337.5 damage, before any mastery multiplier.
         */
        @Comment("The most marks a caster can hold on a single enemy.") public int maxMarks = 5;
        @Comment("Seconds each mark lasts.") public int markSeconds = 30;
        @Comment("Space damage dealt per mark when the marks are detonated.") public float damagePerMark = 67.5f;
    }

    public static class FallingHeaven extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 100;
        @Comment("Magicule cost.") public double magiculeCost = 80_000;
        @Comment("Cooldown in seconds.") public int cooldown = 120;
        @Comment("How far away the meteor can be aimed, in blocks.") public double aimRange = 48.0;
        /**
         * With spawnHeight 48, a steady fall over 40 ticks covers 1.2 blocks per tick.
         */
        @Comment("Ticks the meteor takes to fall.") public int fallTicks = 40;
        @Comment("How high above the target the meteor appears, in blocks.") public double spawnHeight = 48.0;
        @Comment("The size of the meteor, in blocks. Visual only.") public float size = 3.5f;
        @Comment("Space damage dealt within the impact radius.") public float damage = 800.0f;
        @Comment("Impact radius in blocks.") public double radius = 10.0;
        /**
         * Only enemies between 10 and 18 blocks from impact take shockwave damage; those within 10
         * blocks take the impact damage instead.
         */
        @Comment("Radius of the shockwave in blocks. Enemies beyond the impact radius but inside this take shockwave damage.") public double shockwaveRadius = 18.0;
        @Comment("Damage of the shockwave beyond the impact radius.") public float shockwaveDamage = 120.0f;
        @Comment("Knockback of the impact and shockwave. Entities tagged no_forced_move are never moved.") public double knockback = 1.6;
    }

    public static class StarlightBlessing extends ManasSubConfig {
        /**
         * Zero ticks means the cast takes no time at all.
         */
        @Comment("Cast time in ticks.") public int castTicks = 0;
        @Comment("Magicule cost.") public double magiculeCost = 1_500;
        @Comment("Cooldown in seconds.") public int cooldown = 40;
        /**
         * 30 seconds is 600 ticks, measured in seconds here unlike the other durations in ticks.
         */
        @Comment("How long the blessing lasts in seconds.") public int durationSeconds = 30;
        @Comment("Movement speed bonus while blessed. 0.25 means +25%.") public double speedBonus = 0.25;
        @Comment("Space damage of each piercing sparkle.") public float sparkleDamage = 16.88f;
        @Comment("How many enemies behind the target a sparkle can pierce.") public int sparkleTargets = 2;
        @Comment("How far behind the target sparkles reach, in blocks.") public double sparkleRange = 6.0;
        @Comment("Half-width of the sparkle line behind the target, in blocks.") public double sparkleWidth = 1.25;
    }
}
