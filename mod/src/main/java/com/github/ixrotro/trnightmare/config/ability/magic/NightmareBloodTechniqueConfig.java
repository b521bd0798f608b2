/*
 * Holds the balance values for a family of blood techniques: one General section plus one
 * sub-config object per technique, each public field carrying its default and an in-file @Comment.
 * Callers read values through get(), which prefers the instance held by ConfigRegistry and
 * otherwise hands back a shared default instance. The class is marked @SyncToClient, so its values
 * are meant to reach connected clients as well as the server. Durations are given in two units,
 * ticks or seconds, as each field's comment states.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Balance config of the Blood Techniques.
 */
@SyncToClient
public class NightmareBloodTechniqueConfig extends ManasConfig {

    @Override
    public String getFileName() {
        // The name is a relative path with nested segments. Changing it points the config at a
        // different file, so values saved under the old name would no longer be read.
        return "nightmare/ability/magic/blood_technique";
    }

    // Never returns null; falls back to a default instance when the registry has none.
    public static NightmareBloodTechniqueConfig get() {
        // The registry is asked on every call rather than once, so a later registration is picked
        // up without restarting the caller.
        NightmareBloodTechniqueConfig fromRegistry = ConfigRegistry.getConfig(NightmareBloodTechniqueConfig.class);
        // The fallback is shared by all callers. Any write to its fields is seen by every later
        // get() that also falls back.
        return fromRegistry != null ? fromRegistry : Fallback.INSTANCE;
    }

    /**
     * Holder class: INSTANCE is created only when Fallback is first touched, which is the first
     * time the registry lookup returns null. JVM class initialisation creates it exactly once,
     * even under concurrent calls.
     */
    private static final class Fallback {
        private static final NightmareBloodTechniqueConfig INSTANCE = new NightmareBloodTechniqueConfig();
    }

    /**
     * Each field shares its name with its nested type. In a type position the simple name means
     * the class, and in an expression it means the field, so reads look like
     * get().Convergence.maxCharges.
     */
    public General General = new General();
    public Convergence Convergence = new Convergence();
    public FlowingRedScale FlowingRedScale = new FlowingRedScale();
    public SlicingExorcism SlicingExorcism = new SlicingExorcism();
    public Supernova Supernova = new Supernova();
    public BloodMeteorite BloodMeteorite = new BloodMeteorite();
    public Coagulate Coagulate = new Coagulate();

    public static class General extends ManasSubConfig {
        @Comment("If true, the health a blood technique costs may kill its caster. If false, the technique fails without paying when the caster has too little health.")
        public boolean healthCostCanKill = false;
    }

    public static class Convergence extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 500;
        @Comment("Health cost, paid as blood.")
        public float healthCost = 2f;
        @Comment("Cooldown in seconds.")
        public int cooldown = 1;
        /**
         * At the default cap of 3, three times each per-charge bonus is 1.2, 0.75 and 0.9, which
         * is +120%, +75% and +90%.
         */
        @Comment("Most charges that can be stored at once.")
        public int maxCharges = 3;
        @Comment("Seconds the stored charges last after the last one was added.")
        public int chargeSeconds = 60;
        @Comment("Piercing Blood damage bonus per charge it consumes (0.4 = +40%).")
        public double piercingDamagePerCharge = 0.40;
        @Comment("Piercing Blood range bonus per charge it consumes (0.25 = +25%).")
        public double piercingRangePerCharge = 0.25;
        @Comment("Blood Armory melee damage bonus per charge the next hit consumes (0.3 = +30%).")
        public double meleeDamagePerCharge = 0.30;
        @Comment("Radius in blocks of the blood burst a charged melee hit releases.")
        public double meleeBurstRadius = 2.5;
        /**
         * With the default share, a charged melee hit of 100 passes 35 to each other enemy within
         * 2.5 blocks.
         */
        @Comment("Fraction (0..1) of the charged melee hit dealt to every other enemy inside the burst.")
        public double meleeBurstShare = 0.35;
    }

    public static class FlowingRedScale extends ManasSubConfig {
        @Comment("Health paid as blood every second while active.")
        public float healthPerSecond = 1f;
        /**
         * With the defaults, 1 health paid and 0.5 regenerated leaves a net drain of 0.5 health
         * per second.
         */
        @Comment("Fraction (0..1) of the paid health regenerated over the following second.")
        public double regenShare = 0.5;
        @Comment("The technique switches itself off once health drops below this.")
        public float minHealth = 4f;
        @Comment("Movement speed bonus (0.2 = +20%).")
        public double movementSpeed = 0.20;
        @Comment("Attack damage bonus (0.25 = +25%).")
        public double attackDamage = 0.25;
        @Comment("Flat attack speed bonus.")
        public double attackSpeed = 2.0;
        /**
         * At the default, ten minutes active (600 seconds) earns 20 mastery points.
         */
        @Comment("Seconds active per mastery point.")
        public int masteryIntervalSeconds = 30;
    }

    public static class SlicingExorcism extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 800;
        @Comment("Health cost, paid as blood.")
        public float healthCost = 3f;
        @Comment("Cooldown in seconds.")
        public int cooldown = 4;
        @Comment("How far out the discs fly before curving back, in blocks.")
        public double distance = 14;
        @Comment("How wide each disc swings out to its side, in blocks.")
        public double width = 3.5;
        @Comment("Ticks a disc takes to fly out and return.")
        public int flightTicks = 26;
        @Comment("Damage per disc hit.")
        public float damage = 37.13f;
        @Comment("Most times a single disc can hit the same target.")
        public int maxHitsPerTarget = 2;
        /**
         * rehitTicks (8) is well under flightTicks (26), so one disc can land both of its allowed
         * hits in a single flight. Two hits at 37.13 make 74.26 per target per disc.
         */
        @Comment("Ticks before the same disc can hit the same target again.")
        public int rehitTicks = 8;
        @Comment("Hit radius of a disc in blocks.")
        public double hitRadius = 1.2;
        @Comment("Seconds of Bleeding every disc hit inflicts.")
        public int bleedSeconds = 4;
    }

    public static class Supernova extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 10_000;
        @Comment("Health cost, paid as blood.")
        public float healthCost = 6f;
        @Comment("Cooldown in seconds.")
        public int cooldown = 15;
        @Comment("Number of blood droplets scattered round the caster.")
        public int droplets = 12;
        @Comment("Radius in blocks of the sphere the droplets scatter over.")
        public double radius = 4;
        @Comment("Ticks before the droplets burst on their own. Pressing the spell again bursts them early.")
        public int fuseTicks = 20;
        @Comment("How far each droplet looks for the nearest enemy, in blocks.")
        public double seekRange = 10;
        /**
         * Twelve jets at this damage would total 652.56. seekRange (10) is larger than the scatter
         * radius (4), so droplets can reach enemies beyond the sphere.
         */
        @Comment("Damage per jet.")
        public float damage = 54.38f;
        @Comment("Seconds of Bleeding every jet inflicts.")
        public int bleedSeconds = 4;
    }

    public static class BloodMeteorite extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 50;
        @Comment("Magicule cost.")
        public double magiculeCost = 42_000;
        @Comment("Health cost, paid as blood.")
        public float healthCost = 15f;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("How far away the meteor can be aimed, in blocks.")
        public double range = 40;
        @Comment("Ticks the meteor takes to fall.")
        public int fallTicks = 24;
        @Comment("Impact damage.")
        public float damage = 500f;
        @Comment("Impact radius in blocks.")
        public double radius = 6;
        @Comment("Impact knockback strength.")
        public double knockback = 1.2;
        @Comment("Radius of the blood pool left behind, in blocks.")
        public double poolRadius = 6;
        @Comment("Seconds the blood pool lasts.")
        public int poolSeconds = 8;
        /**
         * Potion amplifiers count from zero, so amplifier n gives level n + 1.
         */
        @Comment("Slowness amplifier the pool applies (1 = Slowness II). Negative disables it.")
        public int poolSlownessAmplifier = 1;
        /**
         * Bleeding is refreshed for 3 seconds while the pool lasts 8, so an enemy leaving the pool
         * late keeps bleeding up to 3 seconds after it.
         */
        @Comment("Seconds of Bleeding the pool keeps refreshing on enemies standing in it.")
        public int poolBleedSeconds = 3;
    }

    /**
     * Unlike the other chanted techniques, this section has no castTicks field.
     */
    public static class Coagulate extends ManasSubConfig {
        @Comment("Magicule cost.")
        public double magiculeCost = 12_000;
        @Comment("Health cost, paid as blood.")
        public float healthCost = 4f;
        @Comment("Cooldown in seconds.")
        public int cooldown = 25;
        @Comment("Seconds the shell lasts. Pressing the spell again releases it early.")
        public int durationSeconds = 8;
        /**
         * The test is strictly greater than, so a hit of exactly 10 is not absorbed.
         */
        @Comment("Only a hit dealing more than this is absorbed.")
        public float absorbThreshold = 10f;
        @Comment("Multiplier on the stored damage when the shell releases.")
        public double releaseMultiplier = 1.5;
        /**
         * With releaseMultiplier 1.5, stored damage above 362.5 no longer raises the release,
         * since 362.5 × 1.5 = 543.75.
         */
        @Comment("Most damage the release shockwave can deal.")
        public float releaseCap = 543.75f;
        @Comment("Release shockwave radius in blocks.")
        public double releaseRadius = 6;
        @Comment("Release shockwave knockback strength.")
        public double knockback = 1.6;
    }
}
