package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

/**
 * Holds one public settings instance per ultimate skill. Each is created with its defaults when
 * this object is built, so none of them starts out null.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {

    /**
     * Every ultimate's settings extend this, so callers can read the acquirement cost and the
     * natural-evolution switch without knowing the concrete type. The package-private constructor
     * means only classes in this package can extend it.
     */
    public abstract static class Default extends UltMastery {
        Default() {}
        public abstract boolean enableUltimateEvolution();
        public abstract double mpAcquirementCost();
    }

    /**
     * Each field has the same name as its type. Inside this class, a bare name like Susanoo in an
     * expression means the field, because Java prefers a variable over a type when both fit. Use
     * NightmareUltSkillConfig.Susanoo to reach the class itself.
     */
    public Susanoo Susanoo = new Susanoo();
    public WorldMap WorldMap = new WorldMap();

    public HerrittLordOfTheMind HerrittLordOfTheMind = new HerrittLordOfTheMind();

    /**
     * This is the only ultimate here whose acquirement cost is not a config field.
     */
    public static class Tenebrosum extends Default {
        // The acquirement cost is fixed and not exposed as a config value.
        @Override
        public double mpAcquirementCost() {
            return 35000000.0;
        }
        @Comment("Whether Tenebrosum can be obtained naturally")
        public boolean enableUltimateEvolution = true;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        @Comment("Soul Collection Damage Cap")
        public float soulCollectionDamageCap = 500f;
    }

    public static class HerrittLordOfTheMind extends Default {
        @Comment("The Cost for the Ultimate Skill: Herritt, Lord of the Mind.")
        public double mpAcquirement = 600000;
        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }
        @Comment("Whether Herritt, Lord of the Mind can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        @Comment("Minimum EP to evolve Invasion into Herritt, Lord of the Mind.")
        public double minEp = 400000;
        @Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
        public boolean requireAwakening = false;
        @Comment("Mobs made into puppets (with Invasion) to evolve.")
        public int puppets = 50;
        @Comment("Rewrite and Emotion Edit uses that took hold (with Invasion) to evolve.")
        public int mindEdits = 100;
        @Comment("Hits with Herritt's light arrows to evolve.")
        public int arrowHits = 200;
        @Comment("Nightmare Teller nightmares told to evolve.")
        public int nightmares = 25;
        @Comment("Whether evolving needs one Nightmare Teller cast with a full heart of Emotion.")
        public boolean requireOverwhelming = true;
    }

    public Gideon Gideon = new Gideon();
    public static class Gideon extends Default {
        @Comment("The Cost for the Ultimate Skill: Gideon, Queen of the Earth.")
        public double mpAcquirement = 600000;
        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }
        @Comment("Whether Gideon, Queen of the Earth can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        @Comment("Minimum EP to evolve Creation into Gideon, Queen of the Earth.")
        public double minEp = 400000;
        @Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
        public boolean requireAwakening = false;
        @Comment("Enemies hit by Double Hammer (slam or shockwave, with Creation) to evolve.")
        public int hammerHits = 300;
        @Comment("Enemies swallowed by Sand Whirl (with Creation) to evolve.")
        public int swallowed = 50;
        @Comment("Enemies hit by Rush Rock or Jet Hammer (with Creation) to evolve.")
        public int rockHits = 200;
        @Comment("Power multiplier on every Gideon technique once the skill is mastered.")
        public double masteredPower = 1.5;

        @Comment("Earth Authority: earth damage multiplier. Never stacks with Earth Manipulation or Earth Domination; the highest one applies.")
        public double earthAuthorityMultiplier = 4.5;
        @Comment("Earth Authority: whether it degrades earth nullification/resistance like an Earth Domination.")
        public boolean earthAuthorityDegrade = true;
        /**
         * With the default of 0, every Earth Authority user degrades resistances; a positive value
         * limits this to users at or above that max EP.
         */
        @Comment("Earth Authority: minimum max EP before it degrades resistances (0 = always).")
        public double earthAuthorityDegradeMinEp = 0.0;

        @Comment("Creation techniques (Double Hammer, Sand Whirl, Rush Rock, Jet Hammer): damage multiplier over Creation's values. Their damage also counts as earth.")
        public double creationPower = 3.0;
        @Comment("Creation techniques: radius and reach multiplier over Creation's values.")
        public double creationArea = 1.5;
        @Comment("Creation techniques: magicule cost multiplier over Creation's values.")
        public double creationCost = 10.0;
        /**
         * A value below 1 makes Gideon's techniques recover faster than Creation's: a 10-second
         * cooldown becomes 7.5 seconds.
         */
        @Comment("Creation techniques: cooldown multiplier over Creation's values.")
        public double creationCooldown = 0.75;
        @Comment("Rush Rock: extra rocks per cast over Creation's.")
        public int creationExtraRocks = 6;
        /**
         * A value above 1 can push knockback resistance past its cap; the description says it
         * stops at 1.
         */
        @Comment("Stone Guard: multiplier on Creation's reach, melee and fall-reduction bonuses (knockback resistance caps at 1).")
        public double stoneGuardScale = 1.5;
        @Comment("Serpent's Envy: multiplier on Creation's higher-EP bonus, its cap and the power of each stack.")
        public double envyScale = 1.5;

        @Comment("Mother Catastrophe: magicule cost and cooldown in seconds.")
        public double catastropheCost = 80000.0;
        public int catastropheCooldown = 30;
        @Comment("Mother Catastrophe: range in blocks to the target area, and the eruption radius.")
        public double catastropheRange = 40.0;
        public double catastropheRadius = 9.0;
        /**
         * 30 ticks is 1.5 seconds at 20 ticks per second.
         */
        @Comment("Mother Catastrophe: ticks of warning tremor before the ground erupts.")
        public int catastropheWarnTicks = 30;
        @Comment("Mother Catastrophe: earth damage at the centre, share of it dealt at the edge, and upward launch speed.")
        public double catastropheDamage = 900.0;
        /**
         * This is a share of catastropheDamage at the rim: 900 × 0.6 = 540 at the edge, against
         * 900 at the centre.
         */
        public double catastropheEdgeShare = 0.6;
        public double catastropheLaunch = 1.6;
        @Comment("Mother Catastrophe: whether it blasts a crater into the ground (also needs the skill-grief gamerule), its radius and depth in blocks.")
        public boolean catastropheCrater = true;
        public int craterRadius = 6;
        public int craterDepth = 3;
        /**
         * 30 seconds is 600 ticks.
         */
        @Comment("Mother Catastrophe: seconds before the crater's blocks grow back (0 = the crater stays).")
        public int craterRestoreSeconds = 30;

        @Comment("Ground Gladius: magicule cost and cooldown in seconds.")
        public double gladiusCost = 30000.0;
        public int gladiusCooldown = 8;
        @Comment("Ground Gladius: length of the line of blades in blocks, blocks it races forward each tick, and half-width it strikes.")
        public double gladiusLength = 28.0;
        /**
         * At 1.5 blocks a tick, the 28-block line takes about 19 ticks (28 / 1.5 ≈ 18.7) to reach
         * its end.
         */
        public double gladiusSpeed = 1.5;
        /**
         * This is a half-width, so the struck strip is 3.5 blocks across.
         */
        public double gladiusWidth = 1.75;
        @Comment("Ground Gladius: earth damage to each one it impales, and upward launch speed.")
        public double gladiusDamage = 450.0;
        public double gladiusLaunch = 1.0;
    }

    public MeltdownerLevel5 MeltdownerLevel5 = new MeltdownerLevel5();
    public static class MeltdownerLevel5 extends Default {
        @Comment("The Cost for the Ultimate Skill: Meltdowner, Level 5.")
        public double mpAcquirement = 600000;
        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }
        @Comment("Whether Meltdowner, Level 5 can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        @Comment("Minimum EP to evolve Meltdowner into Meltdowner, Level 5.")
        public double minEp = 400000;
        @Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
        public boolean requireAwakening = true;
        @Comment("Kills with Meltdowner beams to evolve.")
        public int beamKills = 300;
        @Comment("Kills with a beam fired through a solid block to evolve.")
        public int wallKills = 25;
    }

    public static class WorldMap extends Default {
        @Comment("The Cost for the Ultimate Skill: World Map.")
        public double mpAcquirement = 510000;
        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }
        @Comment("Whether World Map can be obtained naturally")
        public boolean enableUltimateEvolution = true;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        @Comment("Blocks travelled in the Overworld to evolve Traveler into World Map.")
        public int overworldBlocksRequired = 20000;
        @Comment("Blocks travelled in the Nether to evolve Traveler into World Map.")
        public int netherBlocksRequired = 10000;

        @Comment("The Spatial Damage multiplier of Spatial Domination.")
        public double spatialBoost = 4.0;
        @Comment("The EP needed for Spatial Domination to degrade Spatial Resistance and Nullification.")
        public double degradationEp = 800000.0;
        @Comment("The level of Warp Shot.")
        public double warpShot = 1.0;

        /**
         * At 1 magicule per block, an Instant Motion across the full 400-block range costs 400.
         */
        @Comment("Magicule cost per block of Instant Motion.")
        public double magiculePerBlockMotion = 1.0;
        @Comment("The range of Instant Motion (in blocks).")
        public double motionRange = 400.0;
        @Comment("Cooldown of Instant Motion in seconds.")
        public int motionCooldown = 5;

        @Comment("Magicule cost per block of a Teleport warp.")
        public double magiculePerBlockWarp = 1.0;
        /**
         * At these defaults a 100-block portal costs 1500 magicules, against 100 for a warp of the
         * same length.
         */
        @Comment("Magicule cost per block of a Teleport portal.")
        public double magiculePerBlockPortal = 15.0;
        @Comment("Cooldown of Teleport in seconds.")
        public int teleportCooldown = 5;

        @Comment("The Damage of Stardust Arrow.")
        public float arrowDamage = 120f;
        @Comment("Magicule cost of Stardust Arrow.")
        public double arrowMagiculeCost = 100.0;
        @Comment("Aura cost of Stardust Arrow.")
        public double arrowAuraCost = 100.0;

        @Comment("The Damage of each arrow of Stardust Rain.")
        public float rainDamage = 140f;
        @Comment("Spell Radius")
        public double rainRange = 30.0;
        @Comment("The least arrows of Stardust Rain.")
        public int rainMinArrows = 12;
        /**
         * Keep this at or above rainMinArrows, since the two bound a single arrow count.
         */
        @Comment("The most arrows of Stardust Rain.")
        public int rainMaxArrows = 24;
        @Comment("Magicule cost of Stardust Rain.")
        public double rainMagiculeCost = 15000.0;
        @Comment("Aura cost of Stardust Rain.")
        public double rainAuraCost = 15000.0;
        @Comment("Cooldown of Stardust Rain in seconds.")
        public int rainCooldown = 5;
        @Comment("Cooldown of Stardust Rain when mastered in seconds.")
        public int rainCooldownMastered = 4;

        /**
         * 128 chunks of 16 blocks each is a 2048-block radius.
         */
        @Comment("The range of Map of the World (in chunks).")
        public int mapChunkRadius = 128;
    }

    public static class Susanoo extends Default {
        @Comment("Magicule cost required to acquire Susanoo.")
        public double mpAcquirement = 600000;
        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }
        @Comment("Enable evolution from Cook to Susanoo.")
        public boolean enableUltimateEvolution = true;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        @Comment("HP reduction multiplier for True Chaotic Fate.")
        public double fateHpReductionMultiplier = 1.0;
        @Comment("HP reduction multiplier applied when True Chaotic Fate triggers via onTouchEntity.")
        public double hpReducedMultiplier = 1.1;
        @Comment("Cooldown for activating True Chaotic Fate.")
        public int trueChaoticFateCooldown = 3;
        @Comment("Cooldown for activating Minus Break.")
        public int minusBreakCooldown = 25;
        @Comment("EP threshold ratio for barrier shatter immunity.")
        public double barrierEPThreshold = 1.5;

        @Comment("Critical chance bonus while Susanoo is toggled on.")
        public double toggleCritBonus = 100.0;
        @Comment("Dodge negate chance bonus while Susanoo is toggled on.")
        public double toggleDodgeBonus = 1.0;
        @Comment("Ability learning gain bonus while Susanoo is toggled on.")
        public double toggleLearnBonus = 8.0;
        @Comment("Ability mastery gain bonus while Susanoo is toggled on.")
        public double toggleMasteryBonus = 8.0;
        @Comment("Resistance degradation bonus while Susanoo is toggled on.")
        public double toggleResistBonus = 1.0;

        @Comment("Multi-Dimensional Barrier non-mastered")
        public double barrierNormal = 4.0;
        @Comment("Multi-Dimensional Barrier mastered")
        public double barrierMastered = 6.0;

        @Comment("Mobs Killed to evolve Susanoo.")
        public double SusanooMobKills = 350.0;
        @Comment("Skills Mastered to evolve Susanoo.")
        public double SusanooSkillsMastered = 45.0;
    }

    public Astraea Astraea = new Astraea();
    public Zehirete Zehirete = new Zehirete();
    public static class Astraea extends Default{
        @Comment("Magicule cost required to acquire Astraea.")
        public double mpAcquirement = 750000.0;
        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }
        @Comment("Cooldown for Blessing Creation (mode 0).")
        public int blessingCreationCooldown = 10;
        @Comment("Cooldown for Blessing Bestowal (mode 1).")
        public int blessingBestowalCooldown = 100;
        @Comment("Cooldown for Sword Saint Holy Weapon engraving (mode 3).")
        public int swordSaintEngraveCooldown = 10;
        @Comment("Maximum Holy Weapon level Astraea can engrave (Sword Saint).")
        public int swordSaintMaxHolyWeapon = 3;
        @Comment("Enable evolution from Gift to Astraea.")
        public boolean enableUltimateEvolution = true;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        @Comment("Mobs slain for Astraea")
        public int astraMobs = 500;
        @Comment("Skills mastered slain for Astraea")
        public int astraSkills = 50;
        @Comment("Raid Victories for Astraea")
        public int astraHeroCount = 50;
        @Comment("Subordinate Count for Astraea")
        public int astraSubs = 50;
        /**
         * List.of gives an immutable list, so add or remove on it throws
         * UnsupportedOperationException, and a null entry would fail at construction. To change
         * the list, assign a new one. Entries are namespaced ids in "namespace:path" form.
         */
        @Comment("Permitted Divine Protection skills for Astraea menus and sub-skill creation.")
        public List<String> allowedBlessings = List.of(
                "trnightmare:dark_blessing",
                "trnightmare:earth_blessing",
                "trnightmare:fire_blessing",
                "trnightmare:gathering_spirits_blessing",
                "trnightmare:judgement_blessing",
                "trnightmare:lakes_blessing",
                "trnightmare:light_blessing",
                "trnightmare:sandplay_blessing",
                "trnightmare:shedding_blood_blessing",
                "trnightmare:time_blessing",
                "trnightmare:water_blessing",
                "trnightmare:wind_blessing",
                "trnightmare:unarmed_combat_blessing",
                "trnightmare:critical_blessing",
                "trnightmare:fortitude_blessing",
                "trnightmare:faith_blessing",
                "trnightmare:wind_reading",
                "trnightmare:wind_evasion",
                "trnightmare:sky_enjoyer",
                "trnightmare:insensitivity",
                "trnightmare:durability",
                "trnightmare:food_lover"
        );
    }
    /**
     * Zehirete inherits every Astraea setting, including the cost, the evolution switch and the
     * blessing list. The Zehirete field holds its own instance, so editing the Astraea entry
     * leaves Zehirete's values unchanged.
     */
    public static class Zehirete extends Astraea {
        @Comment("Maximum blessings Zehirete can create at a time. FIFO removes the oldest blessing when exceeded.")
        public int maxCreatedBlessings = 5;
    }

    public Tsukiyomi Tsukiyomi = new Tsukiyomi();
    public static class Tsukiyomi extends Default {
        @Comment("Magicule cost required to acquire Tsukiyomi.")
        public double mpAcquirement = 600000;
        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }
        @Comment("Magicule cost of Instant Kill.")
        public double killMagiculeCost = 30000.0;
        @Comment("Instant Kill damage (unmastered).")
        public float killDamage = 2500f;
        @Comment("Instant Kill damage (mastered).")
        public float killDamageMastered = 5000f;
        /**
         * This cooldown is in ticks, unlike the seconds-based cooldowns elsewhere in this file. 12
         * ticks is 0.6 seconds, and the mastered value of 6 halves it.
         */
        @Comment("Instant Kill cooldown (ticks).")
        public int killCooldown = 12;
        @Comment("Instant Kill cooldown when mastered (ticks).")
        public int killCooldownMastered = 6;

        @Comment("Magicule cost of Ultraspeed Action.")
        public double ultraMagiculeCost = 12000.0;
        @Comment("Ultraspeed Action range (unmastered).")
        public double ultraDistance = 10.0;
        @Comment("Ultraspeed Action range (mastered).")
        public double ultraDistanceMastered = 14.0;
        @Comment("Ultraspeed Action bonus damage (unmastered).")
        public float ultraDamage = 100f;
        @Comment("Ultraspeed Action bonus damage (mastered).")
        public float ultraDamageMastered = 370f;

        @Comment("Aura cost per tick while Eye of the Moon is toggled.")
        public double eyeAuraCost = 500.0;
        @Comment("Dodge chance bonus while Eye of the Moon is active.")
        public double eyeDodgeStrength = 0.8;
        @Comment("Dodge bypass while Eye of the Moon is active.")
        public double eyeDodgeInvulnerability = 0.5;
        @Comment("Optional concealment level while Eye of the Moon is active.")
        public int eyeConcealmentLevel = 0;
        @Comment("Maximum range for shadow shift while Eye of the Moon is active.")
        public double eyeRange = 16.0;

        @Comment("Magicule cost of Assassinate.")
        public double assassinateMagiculeCost = 15000.0;
        @Comment("Instant Kill uses required to unlock Assassinate.")
        public int assassinateRequiredUses = 500;
        @Comment("Assassinate damage (unmastered).")
        public float assassinateDamage = 2000f;
        @Comment("Assassinate damage (mastered).")
        public float assassinateDamageMastered = 4000f;
        /**
         * 0.50 halves the hit in natural light: 2000 becomes 1000 unmastered, and 4000 becomes
         * 2000 mastered.
         */
        @Comment("Damage multiplier when target is in natural light.")
        public double assassinateLightPenalty = 0.50;
        @Comment("Concealment level while charging Assassinate.")
        public int assassinateConcealmentLevel = 3;
        /**
         * 40 ticks is two seconds.
         */
        @Comment("Ticks required to fully charge Assassinate.")
        public int assassinateChargeTime = 40;

        @Comment("Shadow Death SHP damage.")
        public float shadowDeathShpDamage = 250f;
        @Comment("Shadow Death Darkness damage.")
        public float shadowDeathDarknessDamage = 250f;
        /**
         * 3 * 20 is 60 ticks, three seconds at 20 ticks per second.
         */
        @Comment("Shadow Death bind duration .")
        public int shadowDeathDuration = 3 * 20;
        @Comment("Enable evolution from Shadow Striker to Tsukiyomi.")
        public boolean enableUltimateEvolution = true;
        @Comment("Mobs slain for Tsukiyomi")
        public int tsukiMobs = 500;
        @Comment("Health Percentage for Tsukiyomi")
        public double tsukiHealth = 50.0;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
    }

    public Agni Agni = new Agni();
    public Galatine Galatine = new Galatine();
    public Balin Balin = new Balin();
    public Abaddon Abaddon = new Abaddon();
    public Tenebrosum Tenebrosum = new Tenebrosum();
    public Nodens Nodens = new Nodens();
    public Belphegor Belphegor = new Belphegor();
    public Astarte Astarte = new Astarte();
    public Astaroth Astaroth = new Astaroth();
    public Samael Samael = new Samael();

    public static class Samael extends Default {
        public boolean enableUltimateEvolution = true;
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        public double mpAcquirement = 900000;
        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }
        public int mobKillsRequired = 1500;
        public int lethalDoseFullRequired = 25;

        public double maxNihility = 25000.0;
        public double nihilityPerLethalDosePercent = 1.0;
        public double nihilisticNihilityDrain = 3.5;
        public double nihilisticNihilityDrainMastered = 2.0;
        public double nihilisticTargetDoseBonus = 5.0;
        public float nihilisticBurstSpiritual = 200f;
        public double nihilisticBurstNihilityFraction = 0.1;
        public double nihilityPerSpatialDamage = 20.0;

        public double barrierHealthMultiplier = 4.0;
        public double barrierHealthMultiplierMastered = 6.0;

        @Comment("The Cost of each injection of Limit End.")
        public double limitEndInjectCost = 20000.0;
        @Comment("The range of Limit End's injection in blocks.")
        public double limitEndInjectRange = 6.0;
        /**
         * 10 ticks gives two injections per second.
         */
        @Comment("Ticks between each injection of Limit End.")
        public int limitEndInjectInterval = 10;
        @Comment("The max Black Flame Cores of Limit End on one target.")
        public int limitEndMaxCores = 16;
        /**
         * Blooming counts cores on one target, and one target holds at most limitEndMaxCores (16).
         * Keep this value at or below that, or the bloom cannot be reached.
         */
        @Comment("The grown cores needed for Limit End to bloom.")
        public int limitEndCoresToBloom = 8;
        @Comment("The growth per second of each core of Limit End.")
        public double limitEndGrowthPerSecond = 0.08;
        /**
         * By this description, a target with 2,000,000 magicules adds 2 × 0.12 = 0.24 to the base
         * 0.08, so each core grows 0.32 per second.
         */
        @Comment("The extra growth per second of Limit End per 1,000,000 target magicules.")
        public double limitEndGrowthPerMillionMp = 0.12;
        @Comment("Percent of the target's magicules each core of Limit End absorbs per second.")
        public double limitEndDrainPerCore = 0.005;
        /**
         * 6000 ticks is five minutes.
         */
        @Comment("Ticks before an unbloomed Limit End fades.")
        public int limitEndDecayTicks = 6000;
        @Comment("The detonation range of Limit End in blocks.")
        public double limitEndDetonateRange = 64.0;
        @Comment("The detonation damage of Limit End as a multiple of max health.")
        public double limitEndMaxHealthMultiplier = 3.0;
        @Comment("The flat detonation damage of Limit End.")
        public float limitEndFlatDamage = 2000f;
        @Comment("The Cooldown of Limit End in seconds.")
        public int limitEndCooldown = 30;

        /**
         * 1200 ticks is one minute at 20 ticks per second.
         */
        public int deathWorldDurationTicks = 1200;
        public float deathWorldSpiritualPerSecond = 25f;
        public double deathWorldNihilityVoidFraction = 0.05;
    }
}
