/*
 * Holds the tuning numbers for Accelerator's skills and Tornado Flight as public, non-final fields
 * whose initializers serve as the defaults. The class carries @SyncToClient, unlike the Alchemist
 * client preferences. Callers read settings through get(), which asks ManasCore's ConfigRegistry
 * for the registered instance and falls back to a lazily built default instance when none exists.
 * Most skills repeat one pattern: reach, damage, Magicule cost, seconds of Calculation Limit and a
 * whole-second cooldown, with a second field where an upgraded node changes a value. Tick fields
 * count game ticks, twenty to a second.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Every number behind Accelerator's skills and Tornado Flight.
 */
@SyncToClient
public class AcceleratorConfig extends ManasConfig {
    /**
     * Holder class for the default instance: the JVM initializes it only when get() first reads
     * INSTANCE, so no spare AcceleratorConfig is built while the registry supplies one. That one
     * instance is shared by every caller that lands in the fallback, so writing to its fields
     * changes what all of them see.
     */
    private static final class Fallback {
        private static final AcceleratorConfig INSTANCE = new AcceleratorConfig();
    }

    /**
     * The name shares the nightmare/ability/skill/nightmare_unique prefix with the Alchemist
     * client file; changing the string changes the file name ManasCore uses for these settings.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/accelerator";
    }

    /** Synced config when loaded, defaults otherwise. */
    public static AcceleratorConfig get() {
        // A null result is replaced by the shared default instance, so get() never returns null
        // and callers see the field defaults, such as limitSeconds of 900, until a config is
        // registered.
        AcceleratorConfig config = ConfigRegistry.getConfig(AcceleratorConfig.class);
        return config == null ? Fallback.INSTANCE : config;
    }

    /**
     * The 60,000 threshold is below single costs such as holeMagiculeCost at 40,000 doubled, or
     * planetaryMagiculeCost at 200,000.
     */
    @Comment("Magicules needed to acquire Accelerator.")
    public double magiculeAcquirement = 60_000.0D;

    /**
     * Five ticks is a quarter second, so any press shorter than that counts as a tap.
     */
    @Comment("Ticks you hold a radial mode's key before its radial menu opens (a shorter tap fires the armed action).")
    public int radialHoldTicks = 5;

    /**
     * 900 seconds is fifteen minutes; with ultLimitMultiplier of 2 it becomes 1800 seconds, and
     * with misakaNetworkMultiplier of 1.5 it becomes 1350.
     */
    @Comment("Calculation Limit: seconds of Ability Mode on a full gauge.")
    public double limitSeconds = 900.0D;

    @Comment("Accelerator, Level 5: multiplier on the Calculation Limit.")
    public double ultLimitMultiplier = 2.0D;

    @Comment("Misaka Network: multiplier on the Calculation Limit.")
    public double misakaNetworkMultiplier = 1.5D;

    @Comment("Calculation Limit: seconds out of combat (with Ability Mode off) before the gauge starts to recharge.")
    public double combatGraceSeconds = 6.0D;

    /**
     * With chokerRechargeMultiplier of 2, the 120-second refill from empty takes 60 seconds.
     */
    @Comment("Calculation Limit: seconds to recharge an empty gauge to full.")
    public double rechargeSeconds = 120.0D;

    @Comment("Electrode Choker: multiplier on recharge speed.")
    public double chokerRechargeMultiplier = 2.0D;

    /**
     * At the 120-second default, refilling from empty to a quarter gauge takes 30 seconds; with
     * the choker's 0.10 share and doubled speed it takes 12 / 2 = 6 seconds.
     */
    @Comment("Calculation Limit: share of the gauge needed before you leave the Unarmed state.")
    public double unarmedRecoverShare = 0.25D;

    @Comment("Electrode Choker: share of the gauge needed before you leave the Unarmed state.")
    public double chokerRecoverShare = 0.10D;

    /**
     * The default of 2 gives Slowness III, and the Weakness default of 1 gives Weakness II.
     */
    @Comment("Unarmed: Slowness amplifier (0 = level I).")
    public int unarmedSlownessAmplifier = 2;

    @Comment("Unarmed: Weakness amplifier (0 = level I).")
    public int unarmedWeaknessAmplifier = 1;

    /**
     * This field and limitSurviveSeconds form one test: with the defaults, health under 10% when
     * the gauge runs dry, then 10 seconds (200 ticks) alive.
     */
    @Comment("Calculation Limit: health share you must be under when the gauge empties for it to count toward evolution.")
    public double limitSurviveHealthShare = 0.1D;

    @Comment("Calculation Limit: seconds you must stay alive afterwards for it to count toward evolution.")
    public double limitSurviveSeconds = 10.0D;

    @Comment("Acceleration: movement speed bonus while Ability Mode is on (0.35 = +35%).")
    public double speedBonus = 0.35D;

    @Comment("Bloodflow Control: health restored every second while Ability Mode is on.")
    public double bloodflowHealPerSecond = 1.0D;

    @Comment("Reflection: Magicules spent per reflected projectile.")
    public double reflectMagiculeCost = 300.0D;

    /**
     * A reflected hit costs 200 against 300 for a projectile; with ultimateTierCostMultiplier of
     * 10, handling an Ultimate-tier hit at this cost becomes 2,000.
     */
    @Comment("Reflection: Magicules spent per reflected hit (melee, heat, lightning, explosions, aimed attacks, dispersed magic).")
    public double reflectHitMagiculeCost = 200.0D;

    @Comment("Accelerator, Level 5: multiplier on the cost of handling Ultimate-tier attacks.")
    public double ultimateTierCostMultiplier = 10.0D;

    @Comment("Reflection: seconds of Calculation Limit spent per reflection.")
    public double reflectLimitSeconds = 1.0D;

    /**
     * Reduction and return shares chain: a 100-damage melee hit loses 60 under Reflection, and
     * half of that, 30, goes back; Full Reflection stops 85 and returns all 85.
     */
    @Comment("Reflection: share of melee damage stopped.")
    public double meleeReduction = 0.6D;

    @Comment("Full Reflection: share of melee damage stopped.")
    public double fullMeleeReduction = 0.85D;

    @Comment("Reflection: share of the stopped melee damage sent back to the attacker.")
    public double meleeReturnShare = 0.5D;

    @Comment("Full Reflection: share of the stopped melee damage sent back to the attacker.")
    public double fullMeleeReturnShare = 1.0D;

    /**
     * Both aimed shares default to 1.0, so an aimed attack is stopped whole and sent back whole.
     */
    @Comment("Reflection: share of other attacks aimed at you (skills, teleport-style hits) that is stopped.")
    public double aimedReduction = 1.0D;

    @Comment("Reflection: share of a stopped aimed attack sent back to the attacker.")
    public double aimedReturnShare = 1.0D;

    /**
     * With these defaults a reflected projectile flies 1.3 times faster, and under Redirection it
     * hits 1.5 times harder.
     */
    @Comment("Reflection: speed multiplier of a reflected projectile.")
    public double reflectSpeedMultiplier = 1.3D;

    @Comment("Redirection: damage multiplier of a reflected projectile.")
    public double redirectionDamageMultiplier = 1.5D;

    /**
     * At 0.5, half of a Meltdowner beam still lands; magicDispersalShare splits direct magic the
     * same way by default.
     */
    @Comment("Reflection: share of a Meltdowner beam that still gets through.")
    public double ambiguousShare = 0.5D;

    @Comment("Magic Dispersal: share of direct magic damage broken apart (the rest gets through).")
    public double magicDispersalShare = 0.5D;

    @Comment("Vector Analysis: hits from the same source before it is fully reflected.")
    public int adaptHits = 3;

    /**
     * Deep Analysis lowers the count from 3 to 2, so full reflection comes one hit sooner.
     */
    @Comment("Deep Analysis: hits from the same source before it is fully reflected.")
    public int deepAnalysisAdaptHits = 2;

    @Comment("Vector Analysis: radius in blocks of the sonar.")
    public double sonarRadius = 24.0D;

    /**
     * 24 blocks times 1.5 gives a 36-block sonar, while sonarMaxMarkers still caps the drawn
     * markers at 24.
     */
    @Comment("Deep Analysis: multiplier on the sonar radius.")
    public double deepAnalysisSonarMultiplier = 1.5D;

    @Comment("Vector Analysis: most sonar markers drawn at once.")
    public int sonarMaxMarkers = 24;

    @Comment("Sound Disruption: seconds Reflection and wind powers lapse after sound scrambles your calculation.")
    public double scrambleSeconds = 1.0D;

    /**
     * With the defaults, an explosion needs a radius of at least 3 blocks within 12 blocks of you
     * to scramble.
     */
    @Comment("Sound Disruption: smallest explosion radius that scrambles your calculation.")
    public double scrambleExplosionRadius = 3.0D;

    @Comment("Sound Disruption: reach in blocks of a scrambling explosion.")
    public double scrambleExplosionRange = 12.0D;

    /**
     * 2.2 blocks per tick is 44 blocks a second; held for dashTicks of 8, which is 0.4 seconds, a
     * dash covers about 17.6 blocks.
     */
    @Comment("Vector Dash: launch speed in blocks per tick.")
    public double dashSpeed = 2.2D;

    @Comment("Vector Dash: dashes in one chain.")
    public int dashChain = 3;

    /**
     * A full five-dash Vector Chain costs 5 × 400 = 2,000 Magicules and 5 × 2 = 10 seconds of
     * Calculation Limit; each dash must follow within the 2-second window.
     */
    @Comment("Vector Chain: dashes in one chain.")
    public int dashChainUpgraded = 5;

    @Comment("Vector Dash: seconds to chain the next dash before the chain resets.")
    public double dashChainWindowSeconds = 2.0D;

    @Comment("Vector Dash: ticks a dash keeps its speed and can bounce off walls.")
    public int dashTicks = 8;

    @Comment("Vector Dash: damage to anything you ram.")
    public double dashDamage = 25.0D;

    @Comment("Vector Dash: Magicules per dash.")
    public double dashMagiculeCost = 400.0D;

    @Comment("Vector Dash: seconds of Calculation Limit per dash.")
    public double dashLimitSeconds = 2.0D;

    /**
     * The cooldown starts only once a chain ends, not after each dash.
     */
    @Comment("Vector Dash: cooldown in seconds once a chain ends.")
    public int dashCooldownSeconds = 4;

    @Comment("Pebble Flick: reach in blocks.")
    public double pebbleRange = 64.0D;

    @Comment("Pebble Flick: damage.")
    public double pebbleDamage = 90.0D;

    @Comment("Pebble Flick: creatures pierced.")
    public int pebblePierce = 1;

    /**
     * Rail Pebble raises piercing from 1 creature to 4.
     */
    @Comment("Rail Pebble: creatures pierced.")
    public int railPebblePierce = 4;

    @Comment("Pebble Flick: Magicules per flick.")
    public double pebbleMagiculeCost = 300.0D;

    @Comment("Pebble Flick: seconds of Calculation Limit per flick.")
    public double pebbleLimitSeconds = 0.5D;

    @Comment("Pebble Flick: cooldown in seconds.")
    public int pebbleCooldownSeconds = 1;

    @Comment("Vector Throw: reach in blocks to grab a block or creature.")
    public double throwReach = 6.0D;

    @Comment("Vector Throw: launch speed in blocks per tick.")
    public double throwSpeed = 2.4D;

    @Comment("Vector Throw: damage of a thrown block or creature on impact.")
    public double throwDamage = 60.0D;

    /**
     * At 2.0 the default throw damage of 60 becomes 120.
     */
    @Comment("Heavy Throw: damage multiplier.")
    public double heavyThrowMultiplier = 2.0D;

    @Comment("Vector Throw: radius in blocks hit when a throw lands.")
    public double throwImpactRadius = 2.0D;

    /**
     * Block tearing can be switched off entirely with throwBlocks, which leaves creatures
     * throwable.
     */
    @Comment("Vector Throw: hardest block (destroy time) you can tear out.")
    public double throwMaxHardness = 5.0D;

    @Comment("Vector Throw: tear blocks out of the ground (still respects mobGriefing and claims).")
    public boolean throwBlocks = true;

    @Comment("Vector Throw: Magicules per throw.")
    public double throwMagiculeCost = 800.0D;

    @Comment("Vector Throw: seconds of Calculation Limit per throw.")
    public double throwLimitSeconds = 2.0D;

    @Comment("Vector Throw: cooldown in seconds.")
    public int throwCooldownSeconds = 2;

    @Comment("Earthquake: length in blocks of the stomp's shockwave.")
    public double stompLength = 12.0D;

    /**
     * A half-width of 1.8 gives a shockwave band 3.6 blocks wide along its 12-block length.
     */
    @Comment("Earthquake: half-width in blocks of the shockwave.")
    public double stompWidth = 1.8D;

    @Comment("Earthquake: damage of the shockwave.")
    public double stompDamage = 70.0D;

    @Comment("Earthquake: upward launch speed of anything caught.")
    public double stompLaunch = 0.9D;

    @Comment("Earthquake: speed of items lying in the shockwave as they shoot outward.")
    public double stompItemSpeed = 0.8D;

    @Comment("Earthquake: Magicules per stomp.")
    public double stompMagiculeCost = 2500.0D;

    @Comment("Earthquake: seconds of Calculation Limit per stomp.")
    public double stompLimitSeconds = 3.0D;

    @Comment("Earthquake: cooldown in seconds.")
    public int stompCooldownSeconds = 6;

    @Comment("Spear Pillars: reach in blocks.")
    public double pillarRange = 14.0D;

    /**
     * Up to six targets within 14 blocks each get their own 110-damage pillar for one Magicule
     * payment.
     */
    @Comment("Spear Pillars: most targets.")
    public int pillarTargets = 6;

    @Comment("Spear Pillars: damage of the pillar under each target.")
    public double pillarDamage = 110.0D;

    @Comment("Spear Pillars: upward launch speed.")
    public double pillarLaunch = 1.4D;

    @Comment("Spear Pillars: Magicules per use.")
    public double pillarMagiculeCost = 4000.0D;

    @Comment("Spear Pillars: cooldown in seconds.")
    public int pillarCooldownSeconds = 8;

    @Comment("Ravine: reach in blocks.")
    public double ravineRange = 16.0D;

    @Comment("Ravine: depth in blocks of the pit under each target.")
    public int ravineDepth = 5;

    @Comment("Ravine: most targets.")
    public int ravineTargets = 6;

    /**
     * Six targets with 5-block-deep pits could need more blocks than this cap of 160 allows per
     * use.
     */
    @Comment("Ravine: most blocks dug per use.")
    public int ravineMaxBlocks = 160;

    @Comment("Ravine: hardest block (destroy time) it splits.")
    public double ravineMaxHardness = 5.0D;

    @Comment("Ravine: damage to each target.")
    public double ravineDamage = 40.0D;

    @Comment("Ravine: Magicules per use.")
    public double ravineMagiculeCost = 6000.0D;

    @Comment("Ravine: cooldown in seconds.")
    public int ravineCooldownSeconds = 15;

    @Comment("Vector Strike: reach in blocks.")
    public double strikeReach = 4.5D;

    @Comment("Vector Strike: armour-ignoring damage.")
    public double strikeDamage = 120.0D;

    @Comment("Vector Strike: knockback speed in blocks per tick.")
    public double strikeKnockback = 3.0D;

    @Comment("Blood Reverse: health share under which a non-boss target dies outright.")
    public double bloodReverseThreshold = 0.20D;

    /**
     * For a non-boss target with 100 health, Blood Reverse kills outright under 20 health, and the
     * node raises that to under 35.
     */
    @Comment("Blood Reverse node: health share under which a non-boss target dies outright.")
    public double bloodReverseUpgradedThreshold = 0.35D;

    @Comment("Vector Strike: Magicules per strike.")
    public double strikeMagiculeCost = 1500.0D;

    @Comment("Vector Strike: seconds of Calculation Limit per strike.")
    public double strikeLimitSeconds = 3.0D;

    @Comment("Vector Strike: cooldown in seconds.")
    public int strikeCooldownSeconds = 3;

    @Comment("Bioelectric: reach in blocks.")
    public double shockReach = 4.5D;

    @Comment("Bioelectric: damage.")
    public double shockDamage = 60.0D;

    /**
     * Two seconds of Paralysis is 40 ticks; Nerve Burnout instead holds non-boss creatures down
     * for 8 seconds.
     */
    @Comment("Bioelectric: seconds of Paralysis.")
    public double shockParalysisSeconds = 2.0D;

    @Comment("Nerve Burnout: damage.")
    public double nerveBurnoutDamage = 110.0D;

    @Comment("Nerve Burnout: seconds non-boss creatures stay collapsed.")
    public double nerveBurnoutSeconds = 8.0D;

    @Comment("Bioelectric: Magicules per shock.")
    public double shockMagiculeCost = 1200.0D;

    @Comment("Bioelectric: seconds of Calculation Limit per shock.")
    public double shockLimitSeconds = 2.0D;

    @Comment("Bioelectric: cooldown in seconds.")
    public int shockCooldownSeconds = 4;

    @Comment("Plasma: seconds to grow the sphere to full size.")
    public double plasmaChargeSeconds = 5.0D;

    /**
     * At 6,000 Magicules a second, a full 5-second charge costs 30,000, and the 3-second
     * Compression charge costs 18,000.
     */
    @Comment("Plasma Compression: seconds to grow the sphere to full size.")
    public double plasmaCompressedChargeSeconds = 3.0D;

    /**
     * Ten ticks is half a second; a shorter hold throws nothing.
     */
    @Comment("Plasma: ticks you must hold before release throws anything.")
    public int plasmaMinChargeTicks = 10;

    @Comment("Plasma: diameter in blocks at the start of the charge.")
    public double plasmaMinSize = 1.0D;

    @Comment("Plasma: diameter in blocks at full charge.")
    public double plasmaMaxSize = 4.0D;

    @Comment("Plasma Compression: diameter in blocks at full charge.")
    public double plasmaCompressedMaxSize = 6.0D;

    @Comment("Plasma: Fire damage at full charge (scales down with a smaller sphere).")
    public double plasmaDamage = 600.0D;

    /**
     * Plasma Core lifts the full-charge 600 Fire damage to 900.
     */
    @Comment("Plasma Core: damage multiplier.")
    public double plasmaCoreMultiplier = 1.5D;

    @Comment("Plasma: speed in blocks per tick.")
    public double plasmaSpeed = 0.9D;

    /**
     * At 0.9 blocks per tick over 4 seconds (80 ticks), a sphere flies at most 72 blocks.
     */
    @Comment("Plasma: longest flight in seconds.")
    public double plasmaLifeSeconds = 4.0D;

    @Comment("Plasma: melt blocks where it lands (still respects mobGriefing and claims).")
    public boolean plasmaMeltsBlocks = true;

    @Comment("Plasma: hardest block (destroy time) it melts.")
    public double plasmaMeltHardness = 25.0D;

    /**
     * The 400-block cap and the destroy-time cap of 25 both bound each melt; plasmaMeltsBlocks
     * turns melting off entirely.
     */
    @Comment("Plasma: most blocks melted per impact.")
    public int plasmaMaxMelted = 400;

    @Comment("Plasma: seconds of fire on everything hit.")
    public int plasmaFireSeconds = 8;

    @Comment("Plasma: Magicules spent every second while charging.")
    public double plasmaMagiculePerSecond = 6000.0D;

    @Comment("Plasma: cooldown in seconds.")
    public int plasmaCooldownSeconds = 20;

    @Comment("Aerokinesis: reach in blocks of the tornado's placement.")
    public double tornadoRange = 32.0D;

    @Comment("Aerokinesis: tornado radius in blocks.")
    public double tornadoRadius = 6.0D;

    @Comment("Storm Vectors: tornado radius in blocks.")
    public double tornadoRadiusUpgraded = 9.0D;

    @Comment("Aerokinesis: tornado lifetime in seconds.")
    public double tornadoSeconds = 8.0D;

    /**
     * Storm Vectors widens the radius from 6 to 9 blocks and stretches the lifetime from 8 to 12
     * seconds.
     */
    @Comment("Storm Vectors: tornado lifetime in seconds.")
    public double tornadoSecondsUpgraded = 12.0D;

    @Comment("Aerokinesis: tornado pull or push strength per tick.")
    public double tornadoStrength = 0.18D;

    /**
     * Damage comes every half second, so a tornado deals 16 pulses over 8 seconds, or 24 over 12
     * seconds with Storm Vectors.
     */
    @Comment("Aerokinesis: tornado Wind damage every half second to anything inside.")
    public double tornadoDamage = 30.0D;

    @Comment("Aerokinesis: Magicules per tornado.")
    public double tornadoMagiculeCost = 15_000.0D;

    @Comment("Aerokinesis: tornado cooldown in seconds.")
    public int tornadoCooldownSeconds = 25;

    @Comment("Gale Blast: reach in blocks.")
    public double galeRange = 12.0D;

    @Comment("Storm Vectors: multiplier on the Gale Blast reach.")
    public double galeRangeMultiplier = 1.5D;

    /**
     * A 35-degree half-angle makes a 70-degree cone, reaching 12 blocks, or 18 with the Storm
     * Vectors multiplier of 1.5.
     */
    @Comment("Gale Blast: half-angle in degrees of the cone.")
    public double galeConeDegrees = 35.0D;

    @Comment("Gale Blast: Wind damage.")
    public double galeDamage = 80.0D;

    @Comment("Gale Blast: knockback speed in blocks per tick.")
    public double galeKnockback = 3.0D;

    @Comment("Gale Blast: Magicules per blast.")
    public double galeMagiculeCost = 4000.0D;

    @Comment("Gale Blast: cooldown in seconds.")
    public int galeCooldownSeconds = 5;

    @Comment("Razor Vector: reach in blocks.")
    public double razorRange = 32.0D;

    @Comment("Razor Vector: damage.")
    public double razorDamage = 400.0D;

    @Comment("Razor Vector: half-thickness in blocks of the cutting line.")
    public double razorWidth = 0.6D;

    @Comment("Razor Vector: Magicules per cut.")
    public double razorMagiculeCost = 8000.0D;

    @Comment("Razor Vector: seconds of Calculation Limit per cut.")
    public double razorLimitSeconds = 4.0D;

    @Comment("Razor Vector: cooldown in seconds.")
    public int razorCooldownSeconds = 6;

    @Comment("Black Hole: reach in blocks of the point.")
    public double holeRange = 16.0D;

    @Comment("Black Hole: pull radius in blocks.")
    public double holeRadius = 10.0D;

    @Comment("Black Hole: pull strength per tick.")
    public double holePull = 0.35D;

    @Comment("Black Hole: Gravity damage every half second near the point.")
    public double holeDamage = 60.0D;

    /**
     * Over 6 seconds the point deals 12 half-second pulses of 60, then a crush of 3 × 60 = 180.
     */
    @Comment("Black Hole: damage multiplier of the final crush.")
    public double holeCrushMultiplier = 3.0D;

    @Comment("Black Hole: seconds the point lasts before it collapses.")
    public double holeSeconds = 6.0D;

    @Comment("Black Hole: Magicules per point.")
    public double holeMagiculeCost = 40_000.0D;

    @Comment("Black Hole: seconds of Calculation Limit per point.")
    public double holeLimitSeconds = 20.0D;

    @Comment("Black Hole: cooldown in seconds.")
    public int holeCooldownSeconds = 30;

    @Comment("Black Wings: seconds the wings last.")
    public double wingsSeconds = 30.0D;

    /**
     * At triple drain, the 30-second wings cost 90 seconds of Calculation Limit while White Wings
     * cost 30.
     */
    @Comment("Black Wings: Calculation Limit drain multiplier while out (White Wings drain normally).")
    public double wingsDrainMultiplier = 3.0D;

    @Comment("Black Wings: radius in blocks of the wing sweep on each attack.")
    public double wingSweepRadius = 5.0D;

    @Comment("Black Wings: damage of the wing sweep.")
    public double wingSweepDamage = 80.0D;

    @Comment("White Wings: damage of the wing sweep.")
    public double whiteWingSweepDamage = 140.0D;

    /**
     * Ten ticks is half a second, so sweeps come at most twice a second.
     */
    @Comment("Black Wings: ticks between wing sweeps.")
    public int wingSweepIntervalTicks = 10;

    @Comment("Black Wings: Magicules to unfold the wings.")
    public double wingsMagiculeCost = 30_000.0D;

    @Comment("Black Wings: cooldown in seconds after the wings fold.")
    public int wingsCooldownSeconds = 60;

    @Comment("Planetary Vector: reach in blocks.")
    public double planetaryRange = 32.0D;

    @Comment("Planetary Vector: radius in blocks of the strike.")
    public double planetaryRadius = 12.0D;

    /**
     * At the 12-block edge, the 40% falloff leaves 1,200 of the 3,000 centre damage.
     */
    @Comment("Planetary Vector: damage at the centre (falls off to 40% at the edge).")
    public double planetaryDamage = 3000.0D;

    @Comment("Planetary Vector: carve a crater (still respects mobGriefing and claims).")
    public boolean planetaryCrater = true;

    @Comment("Planetary Vector: most blocks carved.")
    public int planetaryMaxBlocks = 600;

    /**
     * 1000 ticks is one twenty-fourth of the game's 24,000-tick day.
     */
    @Comment("Planetary Vector: ticks the day clock is turned back.")
    public int planetaryTimeTicks = 1000;

    @Comment("Planetary Vector: Magicules per strike.")
    public double planetaryMagiculeCost = 200_000.0D;

    @Comment("Planetary Vector: seconds of Calculation Limit per strike.")
    public double planetaryLimitSeconds = 120.0D;

    /**
     * 600 seconds is ten minutes; each strike also takes 120 of the base 900 gauge seconds.
     */
    @Comment("Planetary Vector: cooldown in seconds.")
    public int planetaryCooldownSeconds = 600;

    @Comment("Mind Hacking: reach in blocks.")
    public double mindReach = 4.0D;

    @Comment("Mind Hacking: seconds of the channel (Reflection is down the whole time).")
    public double mindChannelSeconds = 3.0D;

    @Comment("Mind Hacking: seconds a creature stays non-hostile to you.")
    public double mindPacifySeconds = 120.0D;

    @Comment("Mind Hacking: seconds of Confusion and Slowness on a player.")
    public double mindPlayerSeconds = 6.0D;

    /**
     * This field and mindScrambleMaxSeconds bound one range, 5 to 15 seconds by default, so
     * editing one alone can leave the minimum above the maximum.
     */
    @Comment("Mind Hacking: shortest scrambled cooldown in seconds on a player's skills.")
    public int mindScrambleMinSeconds = 5;

    @Comment("Mind Hacking: longest scrambled cooldown in seconds on a player's skills.")
    public int mindScrambleMaxSeconds = 15;

    @Comment("Mind Hacking: Magicules per hack.")
    public double mindMagiculeCost = 20_000.0D;

    @Comment("Mind Hacking: cooldown in seconds.")
    public int mindCooldownSeconds = 30;

    /**
     * The only setting here for Tornado Flight is this switch; there is no number for fall speed.
     */
    @Comment("Tornado Flight: slowest fall while not sneaking (Slow Falling is applied).")
    public boolean flightSlowDescent = true;
}
