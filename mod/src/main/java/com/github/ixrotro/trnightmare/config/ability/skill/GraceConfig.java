/*
 * Holds the tunable values for four Grace skills, their shared Authority rules and the Enlil
 * combo, as public fields grouped into nested sub-config objects. Callers go through the static
 * get(), which asks ConfigRegistry for the registered instance and falls back to a default-built
 * one when the registry returns null. Each Grace section overrides enableUltimateEvolution() and
 * mpAcquirementCost() so that those methods report that section's own fields. Durations and delays
 * are counted in ticks while every cooldown is in whole seconds, so equal numbers in the two kinds
 * of field mean different lengths of time.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class GraceConfig extends ManasConfig {
    /**
     * Holder idiom: the JVM initialises this nested class, and so builds the default GraceConfig,
     * only on the first read of INSTANCE, which only get() does and only when the registry has no
     * config.
     */
    private static final class Fallback {
        private static final GraceConfig INSTANCE = new GraceConfig();
    }

    @Override
    public String getFileName() {
        // The name has slash-separated segments and shares the
        // nightmare/ability/skill/nightmare_ultimate prefix with HerrittLordConfig.
        return "nightmare/ability/skill/nightmare_ultimate/graces";
    }

    /**
     * Never returns null. A registry miss returns the one shared fallback, whose public fields
     * keep the defaults below, so any write into it is seen by every later caller that also misses
     * the registry.
     */
    public static GraceConfig get() {
        GraceConfig config = ConfigRegistry.getConfig(GraceConfig.class);
        return config == null ? Fallback.INSTANCE : config;
    }

    /**
     * Every section is created by a field initialiser, so none is null on a freshly built
     * instance, including the fallback.
     */
    public Authority authority = new Authority();

    // ======================================================================
    // Grace: Sunshine
    // ======================================================================
    public Sunshine sunshine = new Sunshine();

    // ======================================================================
    // Grace: Tornado
    // ======================================================================
    public Tornado tornado = new Tornado();

    // ======================================================================
    // Grace: Ocean
    // ======================================================================
    public Ocean ocean = new Ocean();

    // ======================================================================
    // Grace: Flash
    // ======================================================================
    public Flash flash = new Flash();

    // ======================================================================
    // Grace combos
    // ======================================================================
    public Enlil enlil = new Enlil();

    // ======================================================================
    // Shared rules
    // ======================================================================
    public static class Authority extends ManasSubConfig {
        /**
         * Example: with the default 4.5, a 100-damage hit of the Grace's element becomes 450.
         */
        @Comment("Elemental damage multiplier every Grace's Authority grants for its element. Replaces (never stacks with) the matching Manipulation or Domination.")
        public double multiplier = 4.5;
        @Comment("Whether Authority degrades the target's nullification/resistance to its element the way a mastered Domination does.")
        public boolean degradeResistances = true;
        /**
         * This only matters while degradeResistances is true; with the default 0 any max EP passes
         * the check.
         */
        @Comment("Minimum max EP the holder needs before Authority degrades resistances (0 = always).")
        public double degradeMinEp = 0;
    }

    /**
     * Grace: Sunshine. The two overrides return this section's own enableUltimateEvolution and
     * mpAcquirement fields, so editing those fields changes what the methods report.
     */
    public static class Sunshine extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        @Comment("Max MP needed to hold Grace: Sunshine.")
        public double mpAcquirement = 1_000_000.0D;

        @Comment("Whether Grace: Sunshine can be obtained.")
        public boolean enableUltimateEvolution = true;

        @Comment("Power multiplier once the Grace is mastered.")
        public double masteredPower = 1.5D;

        @Comment("Sun power multiplier at midnight, in skyless dimensions and in fixed-time dimensions.")
        public double nightPower = 0.5D;

        @Comment("Sun power multiplier at noon.")
        public double noonPower = 2.0D;

        /**
         * Worked example at noon with the defaults: sun power 2.0 is 1 point above 1, so 1 × 0.5
         * adds half the base attack; at night sun power 0.5 is not above 1, so this rule adds
         * nothing.
         */
        @Comment("Extra attack damage (fraction of base) per point of sun power above 1.")
        public double attackPerSunPower = 0.5D;

        @Comment("Heat aura: radius in blocks.")
        public double auraRadius = 4.0D;

        @Comment("Heat aura: Flame damage per second to enemies before sun power.")
        public double auraDamage = 8.0D;

        /**
         * This covers the aura and all Sunshine modes, while Flash's Golden Shining has its own
         * goldenUnholyMultiplier.
         */
        @Comment("Heat aura and every Sunshine mode: damage multiplier against Majin and undead.")
        public double unholyMultiplier = 2.0D;

        /**
         * Held for the full greatestSunMaxTicks of 200 ticks (10 seconds), the default drain
         * totals 250,000 MP.
         */
        @Comment("Greatest Sun: MP drained per second while the sun is held and growing.")
        public double greatestSunCostPerSecond = 25_000.0D;

        @Comment("Greatest Sun: cooldown in seconds after it is hurled.")
        public int greatestSunCooldown = 12;

        /**
         * With the defaults the hurl window runs from tick 10 to tick 200, when
         * greatestSunMaxTicks hurls the sun automatically.
         */
        @Comment("Greatest Sun: ticks it must be held before it can be hurled (released earlier, it fizzles).")
        public int greatestSunMinTicks = 10;

        @Comment("Greatest Sun: ticks of holding until it reaches full size (it is hurled automatically then).")
        public int greatestSunMaxTicks = 200;

        @Comment("Greatest Sun: radius in blocks of the sun when it first forms.")
        public double greatestSunMinSize = 0.6D;

        @Comment("Greatest Sun: radius in blocks of the sun at full size.")
        public double greatestSunMaxSize = 8.0D;

        @Comment("Greatest Sun: reach in blocks it is hurled toward.")
        public double greatestSunRange = 48.0D;

        /**
         * A hurl across the full 48-block range at 1.2 blocks per tick takes 40 ticks, two
         * seconds.
         */
        @Comment("Greatest Sun: blocks travelled per tick once hurled.")
        public double greatestSunSpeed = 1.2D;

        /**
         * At the full radius of 8.0 the defaults give a 12.8-block blast, 1,280 Flame damage
         * before sun power, and 8 × 0.6 = 4.8 block explosion power.
         */
        @Comment("Greatest Sun: explosion radius in blocks per block of sun radius.")
        public double greatestSunBlastPerSize = 1.6D;

        @Comment("Greatest Sun: Flame damage per block of sun radius, before sun power.")
        public double greatestSunDamagePerSize = 160.0D;

        @Comment("Greatest Sun: block explosion power per block of sun radius (only when skill griefing is allowed).")
        public double greatestSunGriefPerSize = 0.6D;

        /**
         * 0.6 per block reaches this 6.0 cap only at a radius of 10, so with greatestSunMaxSize at
         * 8.0 the cap never applies unless the size is raised.
         */
        @Comment("Greatest Sun: highest block explosion power.")
        public double greatestSunGriefMax = 6.0D;

        @Comment("Helios Fair: MP cost.")
        public double heliosCost = 60_000.0D;

        @Comment("Helios Fair: cooldown in seconds.")
        public int heliosCooldown = 8;

        /**
         * 15 ticks is 0.75 seconds of wind-up. Once fired, the fist covers the 24-block torrent at
         * 2 blocks per tick in 12 ticks.
         */
        @Comment("Helios Fair: ticks the fist must gather sunlight before the punch fires.")
        public int heliosChargeTicks = 15;

        @Comment("Helios Fair: length in blocks of the fire torrent.")
        public double heliosRange = 24.0D;

        @Comment("Helios Fair: radius in blocks of the fire torrent.")
        public double heliosWidth = 2.5D;

        @Comment("Helios Fair: blocks the torrent's fist travels per tick.")
        public double heliosSpeed = 2.0D;

        @Comment("Helios Fair: Flame damage before sun power.")
        public double heliosDamage = 700.0D;

        @Comment("Helios Fair: knockback along the torrent.")
        public double heliosPush = 2.0D;

        @Comment("Halo of Warmth: MP cost.")
        public double haloCost = 50_000.0D;

        @Comment("Halo of Warmth: cooldown in seconds.")
        public int haloCooldown = 30;

        /**
         * 200 ticks is 10 seconds, a third of the 30-second cooldown.
         */
        @Comment("Halo of Warmth: duration in ticks.")
        public int haloTicks = 200;

        @Comment("Halo of Warmth: radius in blocks.")
        public double haloRadius = 8.0D;

        @Comment("Halo of Warmth: health healed per second on allies before sun power.")
        public double haloHeal = 6.0D;

        @Comment("Halo of Warmth: Flame damage per second to Majin and undead before sun power.")
        public double haloUnholyDamage = 40.0D;

        @Comment("Grace Ascension: MP cost.")
        public double ascensionCost = 200_000.0D;

        @Comment("Grace Ascension: cooldown in seconds.")
        public int ascensionCooldown = 600;

        /**
         * Units differ from ascensionCooldown: 600 ticks is 30 seconds of noon, while the
         * 600-second cooldown is 10 minutes.
         */
        @Comment("Grace Ascension: ticks the forced noon lasts.")
        public int ascensionTicks = 600;
    }

    /**
     * Grace: Tornado. Its overrides follow the same pattern, each backed by this section's own
     * fields.
     */
    public static class Tornado extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        @Comment("Max MP needed to hold Grace: Tornado.")
        public double mpAcquirement = 1_000_000.0D;

        @Comment("Whether Grace: Tornado can be obtained.")
        public boolean enableUltimateEvolution = true;

        @Comment("Power multiplier once the Grace is mastered.")
        public double masteredPower = 1.5D;

        /**
         * At 0.75, about three of every four incoming projectiles are turned aside on average.
         */
        @Comment("Wind Veil: chance for an incoming projectile to be turned aside.")
        public double veilDeflectChance = 0.75D;

        @Comment("Wind Veil: movement speed bonus (fraction).")
        public double veilSpeed = 0.15D;

        @Comment("Wind Veil: flying speed bonus (fraction).")
        public double veilFlySpeed = 0.5D;

        @Comment("Tsunzaku Kamakaze: MP cost.")
        public double kamakazeCost = 50_000.0D;

        @Comment("Tsunzaku Kamakaze: cooldown in seconds.")
        public int kamakazeCooldown = 8;

        /**
         * 48 blocks at 2.5 per tick takes 19.2 ticks, just under a second. The crescent sweeps a
         * band 14 blocks tall and 3 blocks thick, twice the 1.5 half-thickness.
         */
        @Comment("Tsunzaku Kamakaze: distance in blocks the crescent flies.")
        public double kamakazeRange = 48.0D;

        @Comment("Tsunzaku Kamakaze: blocks the crescent travels per tick.")
        public double kamakazeSpeed = 2.5D;

        @Comment("Tsunzaku Kamakaze: height in blocks of the crescent.")
        public double kamakazeHeight = 14.0D;

        @Comment("Tsunzaku Kamakaze: half-thickness in blocks of the cutting edge.")
        public double kamakazeWidth = 1.5D;

        @Comment("Tsunzaku Kamakaze: Wind damage to everything it passes through.")
        public double kamakazeDamage = 650.0D;

        /**
         * Both this flag and skill griefing have to allow cutting; turning off either one leaves
         * foliage standing.
         */
        @Comment("Tsunzaku Kamakaze: whether the crescent cuts leaves and plants it passes through (also needs skill griefing).")
        public boolean kamakazeCutsFoliage = true;

        @Comment("Twin Wind Blade: MP cost.")
        public double twinCost = 35_000.0D;

        @Comment("Twin Wind Blade: cooldown in seconds.")
        public int twinCooldown = 6;

        @Comment("Twin Wind Blade: Wind damage of each disc's cut.")
        public double twinDamage = 180.0D;

        @Comment("Twin Wind Blade: Wind damage of each disc's burst.")
        public double twinBurstDamage = 240.0D;

        @Comment("Twin Wind Blade: radius in blocks of each disc's burst.")
        public double twinBurstRadius = 3.5D;

        @Comment("Twin Wind Blade: blocks travelled per tick.")
        public double twinSpeed = 1.3D;

        /**
         * At 1.3 blocks per tick, a disc covers at most 50 × 1.3 = 65 blocks of path before it
         * bursts by itself.
         */
        @Comment("Twin Wind Blade: ticks a disc flies before bursting on its own.")
        public int twinLife = 50;

        @Comment("Twin Wind Blade: radius in blocks within which a disc hunts a target.")
        public double twinSeek = 24.0D;

        @Comment("Wind Sphere: MP cost.")
        public double sphereCost = 40_000.0D;

        @Comment("Wind Sphere: cooldown in seconds.")
        public int sphereCooldown = 25;

        @Comment("Wind Sphere: duration in ticks.")
        public int sphereTicks = 160;

        @Comment("Wind Sphere: radius in blocks.")
        public double sphereRadius = 3.5D;

        /**
         * Example: 0.6 cuts 100 incoming damage to 40.
         */
        @Comment("Wind Sphere: fraction of incoming damage it removes.")
        public double sphereReduction = 0.6D;

        /**
         * Twice a second over the 160-tick (8-second) duration comes to up to 16 contact hits, 960
         * damage, on one enemy that stays in contact.
         */
        @Comment("Wind Sphere: Wind damage dealt to enemies touching it, twice a second, and to anyone striking into it.")
        public double sphereDamage = 60.0D;

        @Comment("Storm Dominion: MP cost.")
        public double stormCost = 250_000.0D;

        @Comment("Storm Dominion: cooldown in seconds.")
        public int stormCooldown = 120;

        @Comment("Storm Dominion: duration in ticks.")
        public int stormTicks = 300;

        @Comment("Storm Dominion: radius in blocks.")
        public double stormRadius = 20.0D;

        /**
         * Over the 300-tick (15-second) duration, an enemy that stays inside takes up to 1,200
         * Wind damage with the defaults.
         */
        @Comment("Storm Dominion: Wind damage per second to enemies inside.")
        public double stormDamage = 80.0D;

        @Comment("Storm Dominion: pull toward the eye per tick.")
        public double stormPull = 0.06D;
    }

    /**
     * Grace: Ocean. Its overrides return this section's own fields, as in the other Grace
     * sections.
     */
    public static class Ocean extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        @Comment("Max MP needed to hold Grace: Ocean.")
        public double mpAcquirement = 1_000_000.0D;

        @Comment("Whether Grace: Ocean can be obtained.")
        public boolean enableUltimateEvolution = true;

        @Comment("Power multiplier once the Grace is mastered.")
        public double masteredPower = 1.5D;

        /**
         * Example: 0.5 lets half of a 100-damage physical hit pass through, so 50 is taken.
         */
        @Comment("Body of Water: fraction of physical damage that passes through the body harmlessly.")
        public double bodyPhysicalReduction = 0.5D;

        @Comment("Body of Water: health healed per second while in water or rain.")
        public double bodyHeal = 4.0D;

        @Comment("Ugatsu Mizubashira: MP cost.")
        public double mizubashiraCost = 50_000.0D;

        @Comment("Ugatsu Mizubashira: cooldown in seconds.")
        public int mizubashiraCooldown = 6;

        @Comment("Ugatsu Mizubashira: reach in blocks.")
        public double mizubashiraRange = 40.0D;

        /**
         * 14 ticks gives targets 0.7 seconds of warning before the pillar falls.
         */
        @Comment("Ugatsu Mizubashira: ticks of warning ripples before the pillar falls.")
        public int mizubashiraDelay = 14;

        @Comment("Ugatsu Mizubashira: radius in blocks of the pillar's piercing core.")
        public double mizubashiraCoreRadius = 1.5D;

        @Comment("Ugatsu Mizubashira: Water damage to those pierced by the core (ignores barriers and dodges).")
        public double mizubashiraDamage = 750.0D;

        @Comment("Ugatsu Mizubashira: radius in blocks of the splash.")
        public double mizubashiraSplashRadius = 5.0D;

        @Comment("Ugatsu Mizubashira: Water damage of the splash.")
        public double mizubashiraSplashDamage = 220.0D;

        @Comment("Ugatsu Mizubashira: knockback of the splash.")
        public double mizubashiraSplashPush = 1.2D;

        /**
         * 80 ticks is 4 seconds of slowing.
         */
        @Comment("Ugatsu Mizubashira: ticks the soaked ground slows enemies afterwards.")
        public int mizubashiraPuddleTicks = 80;

        @Comment("Ocean Prison: MP cost.")
        public double prisonCost = 60_000.0D;

        @Comment("Ocean Prison: cooldown in seconds.")
        public int prisonCooldown = 18;

        @Comment("Ocean Prison: reach in blocks.")
        public double prisonRange = 24.0D;

        /**
         * 100 ticks is 5 seconds, so a full imprisonment deals up to 5 × 70 = 350 Water damage.
         */
        @Comment("Ocean Prison: duration in ticks.")
        public int prisonTicks = 100;

        @Comment("Ocean Prison: Water damage per second while drowning.")
        public double prisonDamage = 70.0D;

        @Comment("Liquid Body: MP cost.")
        public double liquidCost = 50_000.0D;

        @Comment("Liquid Body: cooldown in seconds.")
        public int liquidCooldown = 30;

        /**
         * 100 ticks is 5 seconds of immunity against a 30-second cooldown.
         */
        @Comment("Liquid Body: ticks of full physical immunity.")
        public int liquidTicks = 100;

        @Comment("Boundless Ocean: MP cost.")
        public double oceanCost = 250_000.0D;

        @Comment("Boundless Ocean: cooldown in seconds.")
        public int oceanCooldown = 120;

        /**
         * 300 ticks is 15 seconds, so an enemy inside for all of it takes up to 15 × 70 = 1,050
         * Water damage.
         */
        @Comment("Boundless Ocean: duration in ticks.")
        public int oceanTicks = 300;

        @Comment("Boundless Ocean: radius in blocks.")
        public double oceanRadius = 20.0D;

        @Comment("Boundless Ocean: Water damage per second to enemies inside.")
        public double oceanDamage = 70.0D;

        @Comment("Boundless Ocean: current strength per tick.")
        public double oceanCurrent = 0.08D;
    }

    /**
     * Grace: Flash. Its overrides return this section's own fields, as in the other Grace
     * sections.
     */
    public static class Flash extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        @Comment("Max MP needed to hold Grace: Flash.")
        public double mpAcquirement = 1_000_000.0D;

        @Comment("Whether Grace: Flash can be obtained.")
        public boolean enableUltimateEvolution = true;

        @Comment("Power multiplier once the Grace is mastered.")
        public double masteredPower = 1.5D;

        /**
         * 0.20 means about one attack in five is dodged on average.
         */
        @Comment("Passive: chance to flash out of an attack's path.")
        public double dodgeChance = 0.20D;

        @Comment("Passive: movement speed bonus while sprinting (fraction).")
        public double sprintSpeed = 0.4D;

        @Comment("Passive: chant speed bonus added to the Tensura chant speed attribute.")
        public double chantSpeed = 3.0D;

        @Comment("Flash Step: MP cost.")
        public double stepCost = 10_000.0D;

        /**
         * With a 2-second cooldown and 32-block reach, repeated Flash Steps can cover up to 16
         * blocks per second.
         */
        @Comment("Flash Step: cooldown in seconds.")
        public int stepCooldown = 2;

        @Comment("Flash Step: reach in blocks.")
        public double stepRange = 32.0D;

        @Comment("Flash Step: Light damage to enemies the flash passes through.")
        public double stepDamage = 120.0D;

        @Comment("Golden Shining: MP cost.")
        public double goldenCost = 45_000.0D;

        @Comment("Golden Shining: cooldown in seconds.")
        public int goldenCooldown = 8;

        @Comment("Golden Shining: radius in blocks.")
        public double goldenRadius = 12.0D;

        @Comment("Golden Shining: Light damage.")
        public double goldenDamage = 420.0D;

        /**
         * With the defaults, 420 × 1.5 gives 630 Light damage against Majin and undead.
         */
        @Comment("Golden Shining: damage multiplier against Majin and undead.")
        public double goldenUnholyMultiplier = 1.5D;

        @Comment("Ruby Shine: MP cost.")
        public double rubyCost = 30_000.0D;

        @Comment("Ruby Shine: cooldown in seconds.")
        public int rubyCooldown = 14;

        @Comment("Ruby Shine: radius in blocks.")
        public double rubyRadius = 10.0D;

        @Comment("Ruby Shine: Light damage.")
        public double rubyDamage = 90.0D;

        /**
         * 120 ticks is 6 seconds of blindness.
         */
        @Comment("Ruby Shine: ticks of blindness.")
        public int rubyBlindTicks = 120;

        @Comment("Crystal Sanctuary: MP cost.")
        public double sanctuaryCost = 80_000.0D;

        @Comment("Crystal Sanctuary: cooldown in seconds.")
        public int sanctuaryCooldown = 45;

        @Comment("Crystal Sanctuary: duration in ticks.")
        public int sanctuaryTicks = 240;

        @Comment("Crystal Sanctuary: radius in blocks.")
        public double sanctuaryRadius = 5.0D;

        /**
         * Example: 100 damage from outside the barrier reaches those inside as 20.
         */
        @Comment("Crystal Sanctuary: fraction of damage from outside the barrier it stops for those inside.")
        public double sanctuaryReduction = 0.8D;
    }

    /**
     * Extends ManasSubConfig directly rather than NightmareUltSkillConfig.Default, so it has no
     * acquisition cost or evolution override; enabled is its only switch.
     */
    public static class Enlil extends ManasSubConfig {
        @Comment("Whether Storm Dominion and Boundless Ocean fuse into Enlil's Divine Punishment.")
        public boolean enabled = true;

        @Comment("Furthest the two allied casters may stand apart, in blocks.")
        public double casterDistance = 16.0D;

        /**
         * 100 ticks gives a 5-second window between the two casts.
         */
        @Comment("Ticks between the two casts within which they fuse.")
        public int window = 100;

        @Comment("Duration of the fused superstorm in ticks.")
        public int ticks = 240;

        /**
         * Over the 240-tick (12-second) storm, a hit every half second comes to 24 hits, so an
         * enemy sealed inside for the whole storm takes up to 3,840 Wind and 3,840 Water damage.
         */
        @Comment("Wind damage every half second to enemies sealed inside.")
        public double windDamage = 160.0D;

        @Comment("Water damage every half second to enemies sealed inside.")
        public double waterDamage = 160.0D;
    }
}
