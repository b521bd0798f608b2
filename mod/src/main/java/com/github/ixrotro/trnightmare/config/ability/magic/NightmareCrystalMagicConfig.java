/*
 * Holds the tuning values for four Crystal Magic spells and a mastery multiplier shared by all of
 * them, as public mutable fields grouped into nested sub-config classes. get() returns the
 * ConfigRegistry instance, or a default instance created on first need when the registry returns
 * null. Unlike the bubble config, the General group here has no element split, and damage fields
 * are described as Earth damage. Cooldowns are in seconds, and every other timing field is in
 * ticks.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * All of Nightmare's Crystal Magic tuning lives here: Crystal Pillar, Prism
 * Beam, Crystal Prison and Crystal Shard Storm.
 */
public class NightmareCrystalMagicConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/magic/crystal";
    }

    /**
     * Looks up the registry on every call. On null, it falls back to one shared default instance,
     * so changes made to that instance's fields are seen by every later caller that also gets the
     * fallback.
     */
    public static NightmareCrystalMagicConfig get() {
        var loaded = ConfigRegistry.getConfig(NightmareCrystalMagicConfig.class);
        return loaded != null ? loaded : Fallback.INSTANCE;
    }

    private static final class Fallback {
        private static final NightmareCrystalMagicConfig INSTANCE = new NightmareCrystalMagicConfig();
    }

    /**
     * All five groups are constructed together with the outer object, so none of these fields
     * starts out null.
     */
    public General General = new General();
    public CrystalPillar CrystalPillar = new CrystalPillar();
    public PrismBeam PrismBeam = new PrismBeam();
    public CrystalPrison CrystalPrison = new CrystalPrison();
    public CrystalShardStorm CrystalShardStorm = new CrystalShardStorm();

    public static class General extends ManasSubConfig {
        @Comment("Damage multiplier for every Crystal Magic spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5F;
    }

    // --- Crystal Pillar -----------------------------------------------------

    public static class CrystalPillar extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 12000.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 20;
        /**
         * 160 ticks keeps the 5-wide, 4-high wall standing for 8 seconds, which is less than the
         * 20-second cooldown, so the caster has at least 12 seconds without a wall.
         */
        @Comment("How long the wall stands, in ticks.")
        public int durationTicks = 160;
        @Comment("How far in front of the caster the wall rises, in blocks.")
        public double distance = 3.0D;
        @Comment("Width of the wall in blocks.")
        public double width = 5.0D;
        @Comment("Height of the wall in blocks.")
        public double height = 4.0D;
        @Comment("Thickness of the wall in blocks.")
        public double thickness = 0.80D;
        @Comment("Whether the wall stops enemy arrows and other non-spell projectiles.")
        public boolean blockProjectiles = true;
        @Comment("Whether the wall stops enemy Tensura spell projectiles.")
        public boolean blockSpells = true;
        @Comment("Whether light and holy projectiles are reflected back at their shooter instead of being stopped.")
        public boolean reflectLightAndHoly = true;
        /**
         * Reflected light and holy projectiles leave 20% faster than they arrived. Bubble Shield's
         * deflectSpeedMultiplier of 0.8 slows bounced projectiles instead.
         */
        @Comment("Speed multiplier for reflected projectiles.")
        public double reflectSpeedMultiplier = 1.20D;
        @Comment("How hard enemies pressing into the wall are shoved back, in blocks per tick. Entities tagged no_forced_move are only stopped.")
        public double pushBack = 0.35D;
    }

    // --- Prism Beam ---------------------------------------------------------

    public static class PrismBeam extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 1200.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
        @Comment("Reach of the main beam in blocks.")
        public double range = 24.0D;
        @Comment("Reach of each split beam in blocks.")
        public double splitRange = 16.0D;
        @Comment("How many beams the main beam splits into.")
        public int splitCount = 3;
        /**
         * The angle is measured between neighbours, so with 3 split beams at 30 degrees, the
         * outermost beams lie 60 degrees apart.
         */
        @Comment("Angle between neighbouring split beams, in degrees.")
        public double splitAngle = 30.0D;
        @Comment("Earth damage of the main beam to the first enemy it strikes.")
        public float damage = 67.5F;
        @Comment("Earth damage of each split beam. Split beams pierce, hitting each enemy at most once per beam, and skip the enemy the main beam struck.")
        public float splitDamage = 42.19F;
        @Comment("Extra reach around the beam line that still counts as a hit, in blocks.")
        public double beamRadius = 0.35D;
    }

    // --- Crystal Prison -------------------------------------------------------

    /**
     * The prisoner takes no direct damage for the whole duration: every hit
     * lands on the crystal shell first, and the shell only hurts them again by
     * shattering.
     */
    public static class CrystalPrison extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 16000.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 18;
        @Comment("How far away an enemy can be imprisoned, in blocks.")
        public double range = 24.0D;
        /**
         * 60 ticks is 3 seconds for ordinary targets and 20 ticks (1 second) for bosses. For that
         * whole time, hits go to the shell and not to the prisoner.
         */
        @Comment("How long the prison holds, in ticks.")
        public int durationTicks = 60;
        @Comment("How long the prison holds a boss, in ticks.")
        public int bossDurationTicks = 20;
        /**
         * The shell gets the larger of this fraction and minShellHealth. A prisoner with 200 max
         * health gets a 30-point shell, and one with 100 gets 15, which is raised to 20.
         */
        @Comment("Shell health as a fraction of the prisoner's max health. Any damage to the prisoner hits the shell instead.")
        public float shellHealthFraction = 0.15F;
        @Comment("Minimum shell health.")
        public float minShellHealth = 20.0F;
        @Comment("Earth damage dealt to the prisoner when the shell shatters or expires.")
        public float shatterDamage = 54.38F;
        @Comment("Movement slow applied instead of pinning to entities tagged no_forced_move. 0.6 means -60% speed.")
        public double immovableSlow = 0.60D;
    }

    // --- Crystal Shard Storm --------------------------------------------------

    public static class CrystalShardStorm extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 50;
        @Comment("Magicule cost.")
        public double magiculeCost = 56000.0D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("How far away the storm can be centred, in blocks.")
        public double aimRange = 32.0D;
        @Comment("Radius of the storm in blocks.")
        public double radius = 10.0D;
        @Comment("How long the storm lasts, in ticks.")
        public int durationTicks = 100;
        /**
         * A 100-tick storm striking every 10 ticks gives about 10 waves. maxHitsPerTarget of 10
         * caps any one enemy at 10 × 36 = 360 wave damage, and the burst can add 160 for a total
         * of 520.
         */
        @Comment("Ticks between waves of shards. Every enemy inside is struck once per wave.")
        public int hitInterval = 10;
        @Comment("Earth damage of each shard wave.")
        public float damage = 36.0F;
        @Comment("The most shard hits a single enemy can take from one storm.")
        public int maxHitsPerTarget = 10;
        @Comment("Radius of the final burst at the centre, in blocks.")
        public double burstRadius = 4.0D;
        @Comment("Earth damage of the final burst.")
        public float burstDamage = 160.0F;
        @Comment("Knockback of the final burst. Entities tagged no_forced_move are never moved.")
        public double burstKnockback = 0.80D;
    }
}
