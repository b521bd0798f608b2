package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

/**
 * Holds one settings object per ultimate skill. Each public field has the same name as its type,
 * so in an expression such as Fortuna.minEp the name resolves to the field, not the nested class.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {
    /**
     * Shared contract for every skill section: whether natural evolution is allowed, and the MP
     * cost of acquiring the skill.
     */
    public abstract static class Default extends UltMastery {
        /**
         * Package-private, so only classes in this package, such as the nested skills below, can
         * extend it.
         */
        Default() {}

        /**
         * Each subclass answers from its own public field, so the result follows whatever value is
         * loaded into that field.
         */
        public abstract boolean enableUltimateEvolution();
        public abstract double mpAcquirementCost();
    }

    /**
     * Initialised eagerly so each skill section starts non-null before any values are loaded into
     * it.
     */
    public Fortuna Fortuna = new Fortuna();
    public static class Fortuna extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Fortuna, Lord of Fate.")
        public double mpAcquirement = 400000;

        @Comment("Whether Fortuna, Lord of Fate can be obtained naturally.")
        public boolean enableUltimateEvolution = true;

        @Comment("Minimum EP to evolve into Fortuna, Lord of Fate.")
        public double minEp = 2000000;

        @Comment("Attacks dodged with Tensura's dodge chance needed to evolve.")
        public int dodgesRequired = 1000;

        @Comment("Fortuna's Fates: learning speed bonus.")
        public double fatesLearning = 8;

        @Comment("Fortuna's Fates: mastery speed bonus.")
        public double fatesMastery = 8;

        @Comment("Fortuna's Fates: dodge chance bonus, in percent.")
        public double fatesDodge = 50;

        @Comment("Fortuna's Fates: chance to ignore a target's dodge, in percent.")
        public double fatesDodgeNegate = 75;

        @Comment("Calculation Domain: radius in blocks.")
        public double domainRadius = 12;

        @Comment("Calculation Domain: dodge chance while held, in percent.")
        public double domainDodge = 75;

        /**
         * At 1% per second, holding the domain for the 240 seconds that unlock Virtual World
         * spends 240% of maximum MP in total. That is more than a full pool unless MP is regained
         * meanwhile.
         */
        @Comment("Calculation Domain: percent of maximum MP spent per second.")
        public double domainDrainPercent = 1;

        /**
         * At 20 ticks per second, 10 ticks means two automatic attacks per second.
         */
        @Comment("Calculation Domain: ticks between its automatic attacks.")
        public int domainAttackTicks = 10;

        @Comment("Virtual World: seconds Calculation Domain must have been held to unlock it.")
        public int worldDomainSeconds = 240;

        @Comment("Virtual World: seconds it lasts.")
        public int worldSeconds = 60;

        /**
         * Opening at 10% and then draining 1% per second for the full 60 seconds spends 70% of
         * maximum MP in one use.
         */
        @Comment("Virtual World: percent of maximum MP spent to open it.")
        public double worldOpenPercent = 10;

        @Comment("Virtual World: percent of maximum MP spent per second.")
        public double worldDrainPercent = 1;

        @Comment("Virtual World: cooldown in seconds.")
        public int worldCooldown = 300;

        @Comment("Virtual World: radius in blocks.")
        public double worldRadius = 24;

        @Comment("Virtual World: height in blocks.")
        public double worldHeight = 18;

        /**
         * A ratio, not a percent. With 1.25, a Susanoo user at 1,000,000 EP means the user needs
         * 1,250,000 EP.
         */
        @Comment("Virtual World: how many times the Susanoo user's EP the user needs to bypass True Chaotic Fate.")
        public double worldFateEpRatio = 1.25;
    }

    public Hachiman Hachiman = new Hachiman();
    /**
     * Units are mixed within this section: some fields are percents (sheatheImmediatePercent = 35)
     * and others are fractions (sheatheAuraBonusPerStack = 0.05, parryBankShare = 1). Keep each
     * value in its field's own unit.
     */
    public static class Hachiman extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Hachiman, Lord of Swordsmenship.")
        public double mpAcquirement = 500000;

        @Comment("Whether Hachiman, Lord of Swordsmenship can be obtained naturally.")
        public boolean enableUltimateEvolution = true;

        @Comment("Minimum EP to evolve Martial Master into Hachiman, Lord of Swordsmenship.")
        public double minEp = 2000000;

        @Comment("Mastered Battlewills needed to evolve.")
        public int battlewillsMastered = 5;

        @Comment("Whether Martial Master must be mastered to evolve.")
        public boolean requireMartialMasterMastered = true;

        /**
         * With 35, the other 65% of each hit is banked. At 100, nothing would be left for the
         * release.
         */
        @Comment("Sheathe: percent of each hit's damage that lands immediately; the rest is banked for the release.")
        public double sheatheImmediatePercent = 35;

        @Comment("Sheathe: seconds a target's bank survives without being struck again.")
        public int sheatheBankSeconds = 15;

        @Comment("Sheathe: range in blocks within which banked targets are cut on release.")
        public double sheatheRange = 24;

        @Comment("Sheathe: cooldown in seconds after a release.")
        public int sheatheCooldownSeconds = 8;

        @Comment("Sheathe: the most damage a single release can deal to one target.")
        public double sheathePayoutCap = 250000;

        @Comment("Sheathe: the most visible cuts drawn per target on release.")
        public int sheatheMaxCuts = 48;

        /**
         * 8 ticks is 0.4 seconds.
         */
        @Comment("Sheathe: ticks a shield must have been raised for a block to count as a perfect parry.")
        public int parryWindowTicks = 8;

        @Comment("Sheathe: share of a parried hit's damage that is banked as extra cuts.")
        public double parryBankShare = 1;

        /**
         * A fraction, not a percent. At the 10-stack maximum, 0.05 gives +50% release damage.
         */
        @Comment("Sheathe: release damage bonus per Aura Amplification stack, as a fraction.")
        public double sheatheAuraBonusPerStack = 0.05;

        @Comment("Aura Amplification: seconds a Battlewill use stays counted.")
        public int auraWindowSeconds = 30;

        /**
         * At auraMaxStacks = 10, 6% per stack totals 60% on all damage. Battlewill damage gets
         * another 80% from auraBattlewillPercentPerStack.
         */
        @Comment("Aura Amplification: damage bonus per stack, in percent, on all of the user's damage.")
        public double auraDamagePercentPerStack = 6;

        @Comment("Aura Amplification: extra damage bonus per stack, in percent, on Battlewill damage.")
        public double auraBattlewillPercentPerStack = 8;

        @Comment("Aura Amplification: the highest stack count.")
        public int auraMaxStacks = 10;

        /**
         * With a weight of 2, Battlewills of the banner's family reach the 10-stack maximum in 5
         * uses.
         */
        @Comment("Aura Amplification: how many stacks a Battlewill of the active banner's family counts for.")
        public double auraBannerWeight = 2;

        @Comment("Eight Banners: extra Battlewill damage in percent for the active banner's family.")
        public double bannerFamilyBonusPercent = 15;

        @Comment("Duel Oath: range in blocks to challenge a target.")
        public double duelRange = 24;

        @Comment("Duel Oath: radius of the ring in blocks.")
        public double duelRingRadius = 14;

        @Comment("Duel Oath: longest a duel can last, in seconds.")
        public int duelMaxSeconds = 180;

        @Comment("Duel Oath: cooldown in seconds once a duel ends.")
        public int duelCooldownSeconds = 90;

        /**
         * Measured outside the ring, so with a 14-block ring and a margin of 2, a duelist forfeits
         * past 16 blocks.
         */
        @Comment("Duel Oath: how far outside the ring a duelist may stray before forfeiting.")
        public double duelForfeitMargin = 2;

        @Comment("Duel Oath: multiplier on Sheathe releases against the duel opponent.")
        public double duelBankMultiplier = 1.75;
    }

    public Saturn Saturn = new Saturn();
    public static class Saturn extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Saturn, Lord of Karma.")
        public double mpAcquirement = 600000;

        @Comment("Whether Saturn, Lord of Karma can be obtained naturally.")
        public boolean enableUltimateEvolution = true;

        @Comment("Lowest Y level the user must stand at to evolve Reflector into Saturn.")
        public int evolutionHeight = 160;

        @Comment("Echo Points: the most that can be stored.")
        public double echoCap = 1000000;

        /**
         * Reduction rises 5% per 5,000 echo points, so the 50% ceiling is reached after 10 steps,
         * at 50,000 points. That is far below echoCap.
         */
        @Comment("Karmatic Ring: echo points per step of reduction.")
        public double ringStepEcho = 5000;

        @Comment("Karmatic Ring: damage reduction in percent per step.")
        public double ringPercentPerStep = 5;

        @Comment("Karmatic Ring: the most damage reduction in percent.")
        public double ringMaxPercent = 50;

        @Comment("Karmatic Hammer: share of current echo points added as bonus damage per attack, in percent.")
        public double hammerPercent = 10;

        @Comment("Karmatic Hammer: whether the echo points used as bonus damage are spent.")
        public boolean hammerSpendsEcho = true;

        @Comment("Echo Counter: cooldown in seconds after a counter.")
        public int counterCooldownSeconds = 5;

        @Comment("Echo Counter: multiplier on damage reflected directly back at an attacker.")
        public double counterDamageMultiplier = 2.5;

        @Comment("Echo Counter: multiplier on the knockback of a reflected attack.")
        public double counterForceMultiplier = 2.5;

        @Comment("Echo Counter: speed multiplier of a reflected projectile.")
        public double counterProjectileSpeed = 2;

        @Comment("Echo Counter: damage multiplier of a reflected magic projectile.")
        public double counterMagicProjectileDamage = 2.5;

        /**
         * Spending 1,000 echo points gives 3,000 damage, or 5,000 once mastered.
         */
        @Comment("Karma Ball: damage per echo point spent.")
        public double ballMultiplier = 3;

        @Comment("Karma Ball: damage per echo point spent once Saturn is mastered.")
        public double ballMasteredMultiplier = 5;

        @Comment("Karma Ball: range in blocks.")
        public double ballRange = 64;

        @Comment("Karma Ball: radius in blocks of the blast.")
        public double ballRadius = 3;

        @Comment("Karma Ball: smallest power output in percent.")
        public int ballMinPower = 10;

        @Comment("Karmatic Tribulation: seconds between lightning strikes while held.")
        public int tribulationSeconds = 8;

        @Comment("Karmatic Tribulation: the most damage one strike deals.")
        public double tribulationMaxDamage = 1250;

        /**
         * At 0.05 per point, the 1,250 cap is reached at 25,000 echo points. Any echo beyond that
         * adds nothing to a strike.
         */
        @Comment("Karmatic Tribulation: damage per echo point, before the cap.")
        public double tribulationEchoShare = 0.05;

        @Comment("Karmatic Tribulation: radius in blocks.")
        public double tribulationRadius = 24;

        @Comment("Karmatic Tribulation: whether other players are struck too.")
        public boolean tribulationHitsPlayers = false;
    }

    public Vidar Vidar = new Vidar();
    /**
     * Chances here use two scales. Fields marked (0-100) are percents, while analyzeChance and
     * uniqueChance are written as 0-1 shares.
     */
    public static class Vidar extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Vidar, Lord of Revenge.")
        public double mpAcquirement = 1000000;

        @Comment("Whether Vidar, Lord of Revenge can be obtained naturally.")
        public boolean enableUltimateEvolution = true;

        @Comment("Minimum EP to evolve Reprisal and Seer into Vidar, Lord of Revenge.")
        public double minEp = 5000000;

        @Comment("Reprisal holders gain Seer once they carry this many total Reprise Marks.")
        public int seerUnlockMarks = 15;

        @Comment("Reprisal holders also need this many different rivals to gain Seer.")
        public int seerUnlockRivals = 5;

        @Comment("Seer holders gain Reprisal after this many Tensura auto-dodges (and a mastered Demon Lord Haki).")
        public int reprisalUnlockDodges = 5000;

        @Comment("Reprise Mark: an opponent needs at least this share of the user's max EP to be marked (0.7 = 30% weaker cannot be marked).")
        public double markEpShare = 0.7;

        @Comment("Reprise Mark: current magicules spent to place a mark. Without them, no mark is placed.")
        public double markCost = 100000;

        @Comment("Reprise Mark: seconds before the same opponent can be marked again.")
        public int markCooldownSeconds = 180;

        @Comment("Clairvoyant Footwork: auto-dodge chance added (0-100).")
        public double footworkDodge = 25;

        @Comment("Clairvoyant Footwork: auto-dodge chance added once mastered (0-100).")
        public double footworkDodgeMastered = 50;

        /**
         * This is the share of damage taken, so lower is stronger. 0.60 lets 60% through; the
         * mastered 0.40 lets 40% through.
         */
        @Comment("Clairvoyant Footwork: share of damage that still lands.")
        public double footworkTaken = 0.60;

        @Comment("Clairvoyant Footwork: share of damage that still lands once mastered.")
        public double footworkTakenMastered = 0.40;

        @Comment("Clairvoyant Footwork: critical chance added (0-100).")
        public double footworkCrit = 50;

        @Comment("Absolute Refusal: total marks needed to revive.")
        public int refusalMarks = 10;

        @Comment("Absolute Refusal: revive cooldown in seconds.")
        public int refusalCooldownSeconds = 120;

        @Comment("Absolute Refusal: share of max health restored on revive.")
        public double refusalHealthShare = 0.30;

        /**
         * 60 ticks is 3 seconds.
         */
        @Comment("Absolute Refusal: ticks of invulnerability after reviving.")
        public int refusalInvulnerableTicks = 60;

        @Comment("Absolute Refusal: attacks of the killing type reflected after reviving.")
        public int refusalReflects = 15;

        @Comment("Absolute Refusal: share of each reflected attack sent back.")
        public double refusalReflectShare = 1.0;

        @Comment("Understanding: hits from the same skill by the same attacker before it is recorded.")
        public int understandingHits = 3;

        @Comment("Understanding: seconds the recorded skill is put on cooldown when it is negated.")
        public int understandingSkillCooldownSeconds = 15;

        @Comment("Understanding: seconds before Understanding can negate again.")
        public int understandingCooldownSeconds = 60;

        @Comment("That trick is getting old: total marks needed to return dodged attacks.")
        public int trickMarks = 15;

        @Comment("Memory of an Adversary: marks a killer needs before their abilities are analyzed on the user's death.")
        public int memoryMarks = 10;

        @Comment("You and Me: share of damage from a non-rival countered while a rival is near.")
        public double youAndMeShare = 0.30;

        @Comment("You and Me: size of the square area searched for a rival, in blocks.")
        public double youAndMeRange = 64;

        @Comment("Overcome Odds: marks the looked-at target needs.")
        public int oddsMarks = 3;

        @Comment("Overcome Odds: targeting range in blocks.")
        public double oddsRange = 30;

        /**
         * At 0.10 per mark, the 3.0 cap is reached at 30 marks. The minimum of 3 marks (oddsMarks)
         * gives 0.30.
         */
        @Comment("Overcome Odds: attack damage added per mark (0.1 = 10%).")
        public double oddsDamagePerMark = 0.10;

        @Comment("Overcome Odds: highest attack damage bonus (3.0 = 300%).")
        public double oddsDamageCap = 3.0;

        @Comment("Overcome Odds: seconds the damage bonus lasts.")
        public int oddsDurationSeconds = 60;

        @Comment("Overcome Odds: cooldown in seconds.")
        public int oddsCooldownSeconds = 120;

        @Comment("Overcome Odds: seconds of near-perfect dodge, dodge negation and crit.")
        public int oddsPerfectSeconds = 30;

        @Comment("Overcome Odds: seconds of near-perfect dodge, dodge negation and crit once mastered.")
        public int oddsPerfectSecondsMastered = 40;

        @Comment("Overcome Odds: auto-dodge chance during the perfect window (0-100).")
        public double oddsDodge = 99;

        @Comment("Overcome Odds: dodge negation chance during the perfect window (0-100).")
        public double oddsNegate = 100;

        @Comment("Overcome Odds: critical chance during the perfect window (0-100).")
        public double oddsCrit = 100;

        @Comment("Analyze Rival: multiplier on a copied ability's magicule cost.")
        public double analyzeCostMultiplier = 2.5;

        @Comment("Analyze Rival: success chance for non-unique abilities.")
        public double analyzeChance = 0.80;

        @Comment("Analyze Rival: success chance for Unique Skills.")
        public double uniqueChance = 0.40;

        @Comment("Analyze Rival: most Unique Skills that can be copied (shared with Reprisal's count).")
        public int maxUniques = 2;

        /**
         * 1,200 seconds is 20 minutes. A failure halves it to 600 seconds.
         */
        @Comment("Analyze Rival: cooldown after copying a Unique Skill, in seconds. Halved on failure.")
        public int uniqueCooldownSeconds = 1200;

        @Comment("Analyze Rival: cooldown after copying anything else, in seconds.")
        public int analyzeCooldownSeconds = 30;

        @Comment("View Rival: whether rivals' coordinates can be viewed.")
        public boolean viewEnabled = true;

        @Comment("View Rival: whether a mastered Vidar can teleport to a rival.")
        public boolean viewTeleport = true;

        @Comment("View Rival: seconds of windup before teleporting.")
        public int viewTeleportWindupSeconds = 10;

        @Comment("Precognitive Battle: marks the chosen rival needs.")
        public int battleMarks = 3;

        @Comment("Precognitive Battle: most wins (and swords) per battle.")
        public int battleWins = 5;

        @Comment("Precognitive Battle: seconds before the battle ends on its own.")
        public int battleSeconds = 600;

        @Comment("Precognitive Battle: seconds between a win and the next double appearing.")
        public int battleRespawnSeconds = 5;

        @Comment("Precognitive Battle: cooldown in seconds.")
        public int battleCooldownSeconds = 300;

        @Comment("Red sword: true damage of the follow-up.")
        public double redDamage = 300;

        @Comment("Blue sword: seconds of Heavy Gravity on the blocked attacker.")
        public int blueGravitySeconds = 12;

        @Comment("Blue sword: Heavy Gravity level.")
        public int blueGravityLevel = 3;

        @Comment("Yellow sword: seconds the target's Unique Skills are disabled.")
        public int yellowSealSeconds = 3;

        @Comment("Green sword: true damage of the follow-up.")
        public double greenDamage = 150;

        @Comment("Green sword: max health added.")
        public double greenHealth = 250;

        @Comment("Green sword: seconds the extra max health lasts.")
        public int greenSeconds = 300;

        @Comment("Black sword: seconds the countered Ultimate Skill is disabled.")
        public int blackSealSeconds = 2;

        @Comment("Black sword: seconds of Necrosis on the attacker.")
        public int blackNecrosisSeconds = 30;

        /**
         * 120 ticks is 6 seconds.
         */
        @Comment("Grand Finale: ticks the counter state lasts.")
        public int finaleWindowTicks = 120;

        @Comment("Grand Finale: true damage dealt on top of the countered damage.")
        public double finaleDamage = 250;

        @Comment("Grand Finale: cooldown in seconds, before reductions.")
        public int finaleCooldownSeconds = 10;

        /**
         * Reductions stop at this floor, so at most 6 of the default 10 seconds can be removed.
         */
        @Comment("Grand Finale: lowest cooldown after the per-mark reduction.")
        public int finaleCooldownMin = 4;

        @Comment("Grand Finale: max health cut from the countered attacker.")
        public double finaleHealthCut = 100;

        @Comment("Grand Finale: seconds the max health cut lasts.")
        public int finaleHealthCutSeconds = 30;

        @Comment("Grand Finale: seconds of Anti Skill on the countered attacker.")
        public int finaleAntiSkillSeconds = 3;

        @Comment("Grand Finale: whether a counter shows the eye-glint effect.")
        public boolean finaleGlint = true;

        /**
         * 60 ticks is 3 seconds.
         */
        @Comment("Sword Grab: ticks the counter stance lasts.")
        public int grabWindowTicks = 60;

        @Comment("Sword Grab: cooldown in seconds.")
        public int grabCooldownSeconds = 180;

        @Comment("Sword Grab: damage reduction against the user from a snapped weapon.")
        public double grabReduction = 0.25;
    }
}
