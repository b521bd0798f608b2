package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

/**
 * Per-skill settings live in nested classes, each held in a public field whose name matches its
 * type. Inside this class, a bare name like Raphael in an expression means the field, because Java
 * lets a variable obscure a type of the same name. In type positions, such as after new, it still
 * means the class.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {

   public abstract static class Default extends UltMastery {
      /**
       * This constructor is package-private, so only classes in this package can extend Default.
       */
      Default() {
      }

      /**
       * Each subclass declares its own enableUltimateEvolution field, and these accessors let code
       * holding a Default read it. Don't call them from a superclass constructor: subclass field
       * initializers haven't run yet at that point, so the result would be false or 0.0.
       */
      public abstract boolean enableUltimateEvolution();
      public abstract double mpAcquirementCost();
   }

   public static class Raphael extends Default {
      @Comment("The Magicule cost to acquire the Ultimate Skill: Raphael.")
      public double mpAcquirement = 250000.0;

      @Override
      public double mpAcquirementCost() {
         return this.mpAcquirement;
      }
      @Comment("Chant speed multiplier while Raphael is toggled on.")
      public double chantSpeed = 4.0;
      @Comment("Additional learning point gain while Raphael is toggled on.")
      public double learningPoint = 24.0;
      @Comment("Additional mastery point gain while Raphael is toggled on.")
      public double masteryPoint = 24.0;
      @Comment("Analysis level granted when not mastered.")
      public int analysisLevel = 10;
      @Comment("Analysis level granted when mastered.")
      public int analysisLevelMastered = 30;
      @Comment("Analysis radius when not mastered.")
      public double analysisRadius = 16.0;
      @Comment("Analysis radius when mastered.")
      public double analysisRadiusMastered = 32.0;
      @Comment("Copy range for living entities.")
      public double copyRange = 15.0;
      @Comment("Copy range for magic circles.")
      public double copyRangeMagic = 30;
      /**
       * This chance is on a 0–100 scale, while converseMasteryChance below is on a 0.0–1.0 scale.
       * Don't mix the two when editing.
       */
      @Comment("Copy chance (%) when not mastered.")
      public double copyChance = 50.0;
      @Comment("Copy chance (%) when mastered.")
      public double copyChanceMastered = 90.0;
      @Comment("Cooldown on successful copy (seconds). Manas skill cooldowns decrement once per skill tick (not each Minecraft tick).")
      public int copyCooldownSuccess = 25;
      @Comment("Cooldown on failed copy (seconds). Same units as copyCooldownSuccess.")
      public int copyCooldownFail = 10;
      @Comment("Raphael Chance to Negate Dodge.")
      public int negateDodge = 100;
      @Comment("Maximum distance to target a Body Double for Integration.")
      public double integrationRange = 20.0;
      @Comment("Radius for Raphael's scanning ability.")
      public double scanRadius = 24.0;
      @Comment("Maximum number of signatures Reconnaissance lists, highest threat first.")
      public int reconMaxEntries = 8;
      @Comment("Duration of glowing applied during scanning.")
      public int scanGlowDuration = 60;
      @Comment("Chance (0.0–1.0) to gain mastery when conversing with Raphael.")
      public double converseMasteryChance = 0.25;
      @Comment("Amount of Sociality gained per conversation.")
      public int socialityGain = 1;
      @Comment("Sociality required before Raphael's Ego can be named.")
      public int socialityNamingThreshold = 100;
      @Comment("Cooldown between Alteration evolutionary syntheses (seconds). Skill UI cooldowns use seconds because they decrement on skill ticks, not every Minecraft tick.")
      public int alterationCooldownSeconds = 300;
      @Comment("Minimum time between social-point gains from Recon talk / Integrate bundle (seconds of in-game time; uses game ticks internally).")
      public int reconSocialCooldownSeconds = 600;
      @Comment("EP required for Body Double naming")
      public long egoNamingEpRequired = 5000000;
      @Comment("Social points needed before Raphael's ego can receive a name.")
      public int socialPointsToName = 50;
      @Comment("Social points gained on successful Alteration evolution.")
      public int socialGainAlteration = 5;
      @Comment("Social points gained from Raphael conversational lines (shift Recon when off cooldown part).")
      public int socialGainTalk = 1;
      @Comment("Social points gained from Integrate + Recon bundle when cooldown allows.")
      public int socialGainReconIntegrate = 3;
      @Comment("Skills mastered to obtain Raphael. You also need Sage and Chant Annul")
      public int raphaelSkillMastered = 35;
      @Comment("Raid Victories to obtain Raphael.")
      public int raphaelRaidCount = 10;
      @Comment("Subordinates to obtain Raphael.")
      public int raphaelSubordinateCount = 15;
      @Comment("Whether Raphael evolution is allowed.")
      public boolean enableUltimateEvolution = true;

      /**
       * The field and this method share a name, which Java allows. The method only exposes the
       * field through the Default contract.
       */
      @Override
      public boolean enableUltimateEvolution() {
         return enableUltimateEvolution;
      }

   }
   /**
    * Instance fields are initialized in textual order, so this one is built before UrielOath,
    * UrielVow and the rest.
    */
   public Raphael Raphael = new Raphael();

   public static class UrielOath extends Default {
      @Comment("Magicule cost to acquire Uriel Lord of Oath.")
      public double mpAcquirement = 1500000.0;

      @Override
      public double mpAcquirementCost() {
         return this.mpAcquirement;
      }
      @Comment("Law degradation bonus while toggled.")
      public double lawPower = 1.0;
      @Comment("Law degradation bonus while toggled at high EP.")
      public double lawPowerHighEp = 2.0;
      @Comment("EP required for high law power.")
      public double lawPowerHighEpThreshold = 1_000_000.0;
      @Comment("Space boost while toggled (if no native spatial domination/manipulation).")
      public double spaceBoost = 4.0;
      @Comment("Extra law degradation from spatial package when mastered.")
      public double masteredLawPower = 1.0;
      @Comment("EP required for mastered law bonus.")
      public double masteredLawPowerThreshold = 800000.0;
      @Comment("Imprison MP cost.")
      public double imprisonCost = 45000.0;
      @Comment("Imprison duration in seconds.")
      public int imprisonDuration = 300;
      @Comment("Imprison duration in seconds when mastered.")
      public int imprisonDurationMastered = 600;
      @Comment("Imprison cooldown in seconds.")
      public int imprisonCooldown = 10;
      @Comment("Imprison miss cooldown in seconds.")
      public int imprisonMissCooldown = 10;
      @Comment("Imprison miss cooldown in seconds when mastered.")
      public int imprisonMissCooldownMastered = 5;
      /**
       * At the stated 10-tick pulse and 20 ticks per second, 500 per pulse drains 1,000 Magicules
       * per second. Over the 300-second imprison that comes to 300,000.
       */
      @Comment("Magicules drained from imprisoned targets every 10 ticks.")
      public double imprisonDrainPerPulse = 500.0;
      /**
       * Points scale with max HP. For example, a max HP of 40 gives 100 self points at 2.5 and 70
       * ally points at 1.75.
       */
      @Comment("Universal Barrier self points multiplier by max HP.")
      public double barrierSelfMultiplier = 2.5;
      @Comment("Universal Barrier ally points multiplier by max HP.")
      public double barrierAllyMultiplier = 1.75;
      @Comment("Universal Barrier cooldown in seconds.")
      public int barrierCooldown = 10;
      @Comment("Insulated Prison base MP cost before per-target EP costs.")
      public double insulatedPrisonCost = 50000.0;
      @Comment("Insulated Prison duration in seconds.")
      public int insulatedPrisonDuration = 100;
      @Comment("Insulated Prison duration in seconds when mastered.")
      public int insulatedPrisonDurationMastered = 200;
      @Comment("Insulated Prison cooldown in seconds.")
      public int insulatedPrisonCooldown = 700;
      @Comment("Insulated Prison fallback cooldown in seconds when no targets are hit.")
      public int insulatedPrisonFailCooldown = 10;
      /**
       * At 3.0, blocking 100 damage costs 300 Magicules.
       */
      @Comment("Magicule cost per 1 blocked damage for Universal Barrier.")
      public double barrierMpPerDamage = 3.0;
      @Comment("Whether uriel of Oath can be obtained naturally")
      public boolean enableUltimateEvolution = true;

      @Override
      public boolean enableUltimateEvolution() {
         return enableUltimateEvolution;
      }

   }
   public UrielOath UrielOath = new UrielOath();

   public static class UrielVow extends Default {
      @Override
      public boolean enableUltimateEvolution() {
         return enableUltimateEvolution;
      }

      @Override
      public double mpAcquirementCost() {
         return this.mpAcquirement;
      }
      @Comment("Magicule cost to acquire Uriel Lord of Vow.")
      public double mpAcquirement = 1750000;
      @Comment("Absolute Guard MP cost per 1 blocked damage.")
      public double guardMpPerDamage = 15.0;
      @Comment("Attackers with EP >= owner EP * this can bypass Absolute Guard.")
      public double guardBypassEpRatio = 0.8;
      @Comment("Imprison MP cost.")
      public double imprisonCost = 50000.0;
      @Comment("Imprison range.")
      public double imprisonRange = 16.0;
      @Comment("Imprison duration in seconds.")
      public int imprisonDuration = 600;
      @Comment("Imprison duration in seconds when mastered.")
      public int imprisonDurationMastered = 1200;
      @Comment("Imprison cooldown in seconds.")
      public int imprisonCooldown = 15;
      @Comment("Imprison miss cooldown in seconds.")
      public int imprisonMissCooldown = 15;
      @Comment("Imprison miss cooldown in seconds when mastered.")
      public int imprisonMissCooldownMastered = 10;
      @Comment("Magicules drained from imprisoned targets every 10 ticks.")
      public double imprisonDrainPerPulse = 500.0;
      @Comment("Absolute End MP cost.")
      public double absoluteEndCost = 50000.0;
      @Comment("Absolute End damage.")
      public float absoluteEndDamage = 350.0f;
      @Comment("Absolute End damage when mastered.")
      public float absoluteEndDamageMastered = 450.0f;
      @Comment("Absolute End cutter size.")
      public float absoluteEndSize = 8.0f;
      @Comment("Absolute End cutter size when mastered.")
      public float absoluteEndSizeMastered = 12.0f;
      @Comment("Absolute End cooldown in seconds.")
      public int absoluteEndCooldown = 3;
      @Comment("Nova Break MP cost.")
      public double novaBreakCost = 175000.0;
      @Comment("Nova Break space damage.")
      public float novaBreakSpaceDamage = 200.0f;
      @Comment("Nova Break holy damage.")
      public float novaBreakHolyDamage = 200.0f;
      @Comment("Nova Break severance damage.")
      public float novaBreakSeveranceDamage = 200.0f;
      @Comment("Nova Break range.")
      public double novaBreakRange = 16.0;
      @Comment("Nova Break ground break length.")
      public int novaBreakLength = 20;
      @Comment("Nova Break half-width for the ground slash.")
      public int novaBreakHalfWidth = 1;
      @Comment("Nova Break cooldown in seconds.")
      public int novaBreakCooldown = 20;
      @Comment("Imaginary Space slot count (27 = one chest page).")
      public int imaginarySpaceSlots = 108;
      @Comment("Imaginary Space max stack size.")
      public int imaginarySpaceStack = 999;
      @Comment("Radius to scan loaded subordinates.")
      public double believerRange = 128.0;
      @Comment("Maximum bonus cap for Believer system (+Learning and +Mastery per subordinate).")
      public int believerMaxBonus = 12;
      @Comment("Raids to obtain Uriel.")
      public int urielRaidCount = 25;
      @Comment("Subs to obtain Uriel.")
      public int urielSubCount = 50;
      @Comment("Whether Uriel evolution is allowed.")
      public boolean enableUltimateEvolution = true;

   }
   public UrielVow UrielVow = new UrielVow();

   public static class YogSothoth extends Default {
      @Override
      public boolean enableUltimateEvolution() {
         return enableUltimateEvolution;
      }

      @Override
      public double mpAcquirementCost() {
         return this.mpAcquirement;
      }
      @Comment("Magicule cost to acquire Yog-Sothoth.")
      public double mpAcquirement = 1101000.0;
      @Comment("Max mastery.")
      public int maxMastery = 25000;
      @Comment("Minimum Time Traveler toggle activations required (> this value).")
      public int timeTravelerActivationMin = 25;
      @Comment("Whether Yog-Sothoth evolution is allowed. If false, Time Traveler cannot evolve into Yog-Sothoth.")
      public boolean enableUltimateEvolution = true;
      @Comment("Absolute Coating attack damage bonus.")
      public double coatingDamage = 200.0;
      @Comment("Absolute Coating attack damage bonus when mastered.")
      public double coatingDamageMastered = 250.0;
      @Comment("Severance Blade amplifier (effect level = value - 1).")
      public int coatingAmplifier = 1;
      @Comment("Severance Blade amplifier when mastered.")
      public int coatingAmplifierMastered = 1;
      @Comment("Seize: fraction of target max MP stolen per proc (0.015 = 1.5%). Uses percentage drain like Usurper.")
      public double seizeMpFraction = 0.015;
      @Comment("Absolute End damage.")
      public float absoluteEndDamage = 300.0f;
      @Comment("Absolute End damage when mastered.")
      public float absoluteEndDamageMastered = 400.0f;
      @Comment("Absolute End projectile size.")
      public float absoluteEndSize = 8.0f;
      @Comment("Absolute End projectile size when mastered.")
      public float absoluteEndSizeMastered = 12.0f;
      @Comment("Absolute End cooldown (seconds).")
      public int absoluteEndCooldown = 3;
      @Comment("Infinity Prison base MP cost.")
      public double imprisonBaseCost = 150000.0;
      @Comment("Infinity Prison additional cost as fraction of target EP.")
      public double imprisonTargetEpFraction = 0.1;
      @Comment("Infinity Prison range.")
      public double imprisonRange = 16.0;
      @Comment("Infinity Prison duration (seconds).")
      public int imprisonDuration = 300;
      @Comment("Infinity Prison duration when mastered (seconds).")
      public int imprisonDurationMastered = 600;
      @Comment("Infinity Prison cooldown (seconds).")
      public int imprisonCooldown = 20;
      @Comment("Infinity Prison miss cooldown (seconds).")
      public int imprisonMissCooldown = 20;
      @Comment("Infinity Prison miss cooldown when mastered (seconds).")
      public int imprisonMissCooldownMastered = 10;
      @Comment("MP drained from imprisoned targets per prison tick pulse.")
      public double imprisonDrainPerPulse = 100.0;
      @Comment("Time Leap death rewind HP fraction healed.")
      public double timeLeapDeathHealHpFraction = 0.10;
      @Comment("Cooldown applied to all modes after Time Leap death rewind (seconds).")
      public int timeLeapDeathCooldownSeconds = 500;
      @Comment("Reverse Fate learn points.")
      public double reverseFateLearnPoints = 500.0;
      @Comment("Reverse Fate radius.")
      public double reverseFateRadius = 60.0;
      @Comment("Reverse Fate cooldown after rewind (seconds).")
      public int reverseFateCooldownSeconds = 180;
      @Comment("Time Stop learn points.")
      public double timeStopLearnPoints = 100.0;
      /**
       * Time Stop durations are in ticks, but its cooldown below is in seconds. Keep the units
       * apart when retuning.
       */
      @Comment("Time Stop duration ticks (10s = 200).")
      public int timeStopDurationTicks = 200;
      @Comment("Time Stop duration ticks when mastered (15s = 300).")
      public int timeStopDurationTicksMastered = 300;
      @Comment("Time Stop MP cost.")
      public double timeStopMagiculeCost = 950000.0;
      @Comment("Time Stop cooldown (seconds).")
      public int timeStopCooldownSeconds = 120;

   }
   public YogSothoth YogSothoth = new YogSothoth();

   public static class Yaoyorozu extends Default {
      @Override
      public boolean enableUltimateEvolution() {
         return enableUltimateEvolution;
      }

      @Override
      public double mpAcquirementCost() {
         return this.mpAcquirement;
      }
      @Comment("Magicule cost to acquire Yaoyorozu, Shrine Maiden of Guidance.")
      public double mpAcquirement = 2000000;
      @Comment("Whether Yaoyorozu evolution is allowed.")
      public boolean enableUltimateEvolution = true;
      @Comment("Learning bonus granted while the skill is toggled on.")
      public double learningBonus = 4.0;
      @Comment("Mastery bonus granted while the skill is toggled on.")
      public double masteryBonus = 4.0;
      @Comment("Analytical Appraisal level granted while active.")
      public int analyticalAppraisalLevel = 20;
      @Comment("Analytical Appraisal level granted while active when mastered.")
      public int analyticalAppraisalLevelMastered = 24;
      @Comment("Analytical Appraisal radius granted while active.")
      public int analyticalAppraisalRadius = 20;
      @Comment("Analytical Appraisal radius granted while active when mastered.")
      public int analyticalAppraisalRadiusMastered = 24;
   }
   public Gabriel Gabriel = new Gabriel();
   public Yaoyorozu Yaoyorozu = new Yaoyorozu();

   public static class Gabriel extends Default {
      @Override
      public boolean enableUltimateEvolution() {
         return enableUltimateEvolution;
      }

      @Override
      public double mpAcquirementCost() {
         return this.mpAcquirement;
      }

      /**
       * This field name matches the other skills so that each mpAcquirementCost override reads its
       * own class's value.
       */
      @Comment("Magicule cost to acquire Gabriel (paid via skill obtainment, not evolution conditions).")
      public double mpAcquirement = 1500000.0;
      @Comment("Whether Cadence may evolve into Gabriel.")
      public boolean enableUltimateEvolution = true;
      @Comment("Hero raid wins required to evolve Cadence into Gabriel.")
      public int gabrielHeroCount = 10;
      @Comment("Time Freeze uses on Cadence required to evolve into Gabriel.")
      public int timeFreezeUses = 50;
      @Comment("Learning points required to unlock Time Freeze mode.")
      public double learnPointsTimeFreeze = 500.0;
      @Comment("Learning points required to unlock White Lock mode.")
      public double learnPointsWhiteLock = 1000.0;
      @Comment("Learning points required to unlock Block Accel mode.")
      public double learnPointsBlockAccel = 750.0;
      /**
       * At 20 ticks per second, 100 ticks is a 5-second pulse.
       */
      @Comment("Duration (ticks) of each Time Freeze pulse.")
      public int timeFreezePulseDurationTicks = 100;
      @Comment("Cooldown (seconds) for Time Freeze mode.")
      public int timeFreezeCooldownSeconds = 20;
      @Comment("Cooldown (seconds) for White Lock mode.")
      public int whiteLockCooldownSeconds = 60;
      /**
       * This is in ticks (600 = 30 seconds), while the White Lock cooldown above is in seconds.
       */
      @Comment("White Lock duration in ticks.")
      public int whiteLockDurationTicks = 600;
      @Comment("Cooldown (seconds) for Block Accel mode.")
      public int blockAccelCooldownSeconds = 15;
      @Comment("Magicules drained per second while holding Air Wall.")
      public double airWallMagiculePerSecond = 50.0;
      @Comment("Magicules drained per second while holding Time Control.")
      public double timeControlMagiculePerSecond = 40.0;
      /**
       * This is a speed multiplier, so lower values slow time more: 0.5 halves speed and 0.2
       * leaves a fifth. The mastered value is lower than the unmastered one.
       */
      @Comment("Time slow factor while holding Time Control (unmastered). 0.5 = 50% slower.")
      public float timeControlSlowFactor = 0.5f;
      @Comment("Time slow factor while holding Time Control when mastered. 0.2 = 80% slower.")
      public float timeControlSlowFactorMastered = 0.20f;
      @Comment("Radius of Eternal World field (blocks).")
      public int eternalWorldRadius = 16;
      /**
       * The full field width is twice the half-width, so 16 gives a 32-block square.
       */
      @Comment("Half-width of Gabriel Time Freeze field (32x32 field = 16).")
      public int timeFreezeHalfWidth = 16;
      @Comment("Half-width of Gabriel Time Control field (8x8 field = 4).")
      public int timeControlHalfWidth = 4;
      @Comment("Half-size of Heat Death kill cube (30x30x30 = 15).")
      public int heatDeathHalfSize = 15;
      /**
       * At 20 ticks per second, 120 per tick is 2,400 particles each second the effect runs.
       */
      @Comment("Snowflake particles spawned per tick during Heat Death.")
      public int heatDeathParticlesPerTick = 120;
      @Comment("Cooldown in seconds for Heat Death.")
      public int heatDeathCooldownSeconds = 30;
      @Comment("Heat Death debuff duration in ticks on survivors.")
      public int heatDeathEffectDurationTicks = 600;
      /**
       * 60 ticks is a 3-second window.
       */
      @Comment("Counter Freeze active window in ticks.")
      public int counterFreezeWindowTicks = 60;
      @Comment("Cooldown in seconds after activating Counter Freeze.")
      public int counterFreezeCooldownSeconds = 15;
      @Comment("White Lock duration in ticks applied by Counter Freeze (unmastered).")
      public int counterFreezeLockTicks = 100;
      @Comment("White Lock duration in ticks applied by Counter Freeze when mastered.")
      public int counterFreezeLockTicksMastered = 200;
      @Comment("Chill duration in ticks applied by Counter Freeze.")
      public int counterFreezeChillTicks = 80;
      /**
       * The shell is twice this size per side (10 blocks). With the interior half at 2 (4 blocks
       * hollow), each wall is (10 - 4) / 2 = 3 blocks thick.
       */
      @Comment("Half-size of Snow Crystal shell (10x10x10 = 5).")
      public int snowCrystalHalfSize = 5;
      @Comment("Half-size of hollow interior (4x4x4 = 2).")
      public int snowCrystalInteriorHalf = 2;
      @Comment("Extra block distance used when checking if a crystal block should persist.")
      public int snowCrystalHolderCheckPadding = 6;
   }

   public Cthulhu Cthulhu = new Cthulhu();
}
