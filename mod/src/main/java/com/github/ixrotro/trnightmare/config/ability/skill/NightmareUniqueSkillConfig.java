/*
 * Holds the default tuning values for a set of unique skills as plain public fields, grouped into
 * one nested ManasSubConfig subclass per skill. The outer class extends SplitSkillConfig and names
 * its folder and its file through two overrides that return the same relative path. An instance
 * field initializer creates each skill group, so every new config object has its own groups, and
 * their values come only from the field initializers. Sunshine differs from the others: its four
 * attack modes are NightmareSkillModeTune objects built by private static factory methods rather
 * than literal values. No method here reads or checks any value. Units, scales and ranges are
 * given by the @Comment texts and by the code that reads these fields.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Settings for the Nightmare unique skills. Each skill gets its own ManasSubConfig object, created
 * with its defaults when this config is built.
 */
public class NightmareUniqueSkillConfig extends SplitSkillConfig {
    /**
     * Returns a fixed literal, so every instance reports the same folder. The string uses forward
     * slashes. If it is edited, the literal in getFileName has to be edited as well, or the two
     * will stop returning the same text.
     */
    @Override
    protected String folder() {
        return "nightmare/ability/skill/nightmare_unique";
    }

    /**
     * Public, whereas folder() is protected, so code outside the SplitSkillConfig hierarchy can
     * ask for the name. The literal is written out again here rather than obtained by calling
     * folder().
     */
    @Override
    public String getFileName() {
        // Returns the same path as folder().
        return "nightmare/ability/skill/nightmare_unique";
    }

    /**
     * Same as the no-argument constructor. Every value comes from the field initializers.
     */
    public NightmareUniqueSkillConfig(ModConfigSpec.Builder builder) {
        // Java runs SplitSkillConfig's constructor first and only then the field initializers of
        // this class. While the parent constructor runs, every skill group field here is therefore
        // still null, and nothing the parent does at that point can see these values.
        super();
    }

    /**
     * Both constructors give the same result. After super() returns, the instance initializers run
     * in source order, from the Sunshine field down to the Host field, and each one builds its
     * group from that group's own field defaults.
     */
    public NightmareUniqueSkillConfig() {
        super();
    }
    /**
     * A field named exactly like its type, such as Sunshine here, obscures the type wherever an
     * expression is expected. Inside this class, Sunshine.attackBonusNoon reads the field, while
     * new Sunshine() still names the type. Every group field is public and not final, so callers
     * can edit values in place or swap in a whole new group object.
     */
    public Sunshine Sunshine = new Sunshine();
    public Imaginator Imaginator = new Imaginator();
    public Manufacturer Manufacturer = new Manufacturer();
    public InfinitySettings infinitySettings = new InfinitySettings();
    public Boundless boundless = new Boundless();
    public Gift Gift = new Gift();
    public Stripes Stripes = new Stripes();
    public Lemegeton Lemegeton = new Lemegeton();
    public Ending Ending = new Ending();
    public Processor Processor = new Processor();
    public SoulShrine SoulShrine = new SoulShrine();
    public Handler Handler = new Handler();
    public Robotnic Robotnic = new Robotnic();
    public CoffinOfDarkness CoffinOfDarkness = new CoffinOfDarkness();
    public Snatch Snatch = new Snatch();
    public Glorious Glorious = new Glorious();
    public Elegy Elegy = new Elegy();
    public SentientBeing SentientBeing = new SentientBeing();
    public Breaker Breaker = new Breaker();
    public Stasis stasis = new Stasis();
    public Cadence cadence = new Cadence();
    public Investigator Investigator = new Investigator();
    public Carnation Carnation = new Carnation();
    public Saint Saint = new Saint();
    public FreezingFlame freezingFlame = new FreezingFlame();
    public SunWheel sunWheel = new SunWheel();
    public BestiaLustitia bestiaLustitia = new BestiaLustitia();
    public Tempter Tempter = new Tempter();
    public AbsoluteSeverance AbsoluteSeverance = new AbsoluteSeverance();
    public Ruler Ruler = new Ruler();
    public Summoner Summoner = new Summoner();
    public Stealer Stealer = new Stealer();
    public Designer Designer = new Designer();
    public ProjectionSorcery projectionSorcery = new ProjectionSorcery();
    public DeadlyPoison DeadlyPoison = new DeadlyPoison();
    public Lunatic lunatic = new Lunatic();
    public Cultist cultist = new Cultist();
    public Elementalist elementalist = new Elementalist();
    public LordOfMagewolves lordOfMagewolves = new LordOfMagewolves();
    public Dominator dominator = new Dominator();
    public Endorse endorse = new Endorse();
    public Imitator imitator = new Imitator();
    public Babylon babylon = new Babylon();
    public ChangingStar changingStar = new ChangingStar();
    public Cessation cessation = new Cessation();
    public Divide divide = new Divide();
    public Acceleration acceleration = new Acceleration();
    /**
     * Deadly Poison settings. The weakness thresholds rise low 30, mid 50, high 80, and the
     * mastered domain damage doubles the normal value.
     */
    public static class DeadlyPoison extends ManasSubConfig {
        public double mpAcquirement = 90000.0;
        /**
         * If each hit adds this amount once, 30 hits reach the low threshold, 50 the mid and 80
         * the high. Raising it to 2.0 would halve those counts to 15, 25 and 40.
         */
        public double detectWeaknessPerHit = 1.0;
        public double weaknessThresholdLow = 30.0;
        public double weaknessThresholdMid = 50.0;
        public double weaknessThresholdHigh = 80.0;
        /**
         * Bloody Bite splits its hit into equal physical and spiritual parts of 40 each, 80 in
         * all, for 500 MP within 4 blocks.
         */
        public double bloodyBiteMpCost = 500.0;
        public double bloodyBiteRange = 4.0;
        public float bloodyBitePhysicalDamage = 40.0f;
        public float bloodyBiteSpiritualDamage = 40.0f;
        /**
         * At 2.5% per second a full refinement takes 40 seconds, costing 3,200 MP at 80 per
         * second. The mastered 5% takes 20 seconds.
         */
        public double refinementPercentPerSecond = 2.5;
        public double refinementPercentPerSecondMastered = 5.0;
        /**
         * Only this one MP rate exists, with no mastered twin. At the mastered 5% per second, the
         * 20-second refinement therefore spends 20 × 80 = 1,600 MP, half the unmastered cost.
         */
        public double refinementMpPerSecond = 80.0;
        public float domainShpDamage = 500.0f;
        public float domainShpDamageMastered = 1000.0f;
        public float domainNonSpiritualDamage = 500.0f;
        public float domainNonSpiritualDamageMastered = 1000.0f;
        /**
         * Cursed Poison reaches 6 blocks, half again as far as Bloody Bite's 4.
         */
        public double cursedPoisonRange = 6.0;
        public double cursedPoisonLearnPoints = 300.0;
        /**
         * 6,000 ticks is 5 minutes.
         */
        public int cursedPoisonDurationTicks = 6000;
        /**
         * 120 seconds is 2 minutes, less than the 5-minute curse duration. If both count from the
         * cast, a new curse is ready while the last one is still active.
         */
        public int cursedPoisonCooldownSeconds = 120;
        /**
         * As a fraction, 0.1 applied to a kill worth 20,000 EP gives a 2,000 EP bonus.
         */
        public double cursedKillEpBonusFraction = 0.1;
    }



    /**
     * Lunatic's Insanity levels tie its parts together. Fractured Mind sets the level, while
     * Hysterical Strength and Lucid Mind are rated per level, so changing the Fractured Mind
     * levels scales both of them.
     */
    public static class Lunatic extends ManasSubConfig {
        @Comment("MP cost to obtain Lunatic.")
        public double mpAcquirement = 85000.0;
        @Comment("Max mastery.")
        public int maxMastery = 1000;
        @Comment("Fractured Mind: Insanity level applied while toggled.")
        public int fracturedMindInsanityLevel = 3;
        /**
         * Mastery raises the applied Insanity level from 3 to 5. The same 5 is the cap that
         * Psychosis can build targets up to.
         */
        @Comment("Fractured Mind: Insanity level applied while toggled when mastered.")
        public int fracturedMindMasteredInsanityLevel = 5;
        /**
         * At Fractured Mind level 3 this gives 3 Strengthened levels. Mastered, level 5 at 2 per
         * level gives 10.
         */
        @Comment("Hysterical Strength: Strengthened levels gained per Insanity level.")
        public int hystericalStrengthPerInsanity = 1;
        @Comment("Hysterical Strength: Strengthened levels gained per Insanity level when mastered.")
        public int hystericalStrengthMasteredPerInsanity = 2;
        /**
         * Consuming 3 Insanity levels restores 150 HP and 300 SHP, or 300 HP and 600 SHP when
         * mastered.
         */
        @Comment("Lucid Mind: HP restored per consumed Insanity level.")
        public float lucidMindHpPerInsanity = 50.0f;
        @Comment("Lucid Mind: SHP restored per consumed Insanity level.")
        public float lucidMindShpPerInsanity = 100.0f;
        /**
         * At the mastered Fractured Mind level of 5, consuming every level restores 5 × 100 = 500
         * HP and 5 × 200 = 1,000 SHP.
         */
        @Comment("Lucid Mind: HP restored per consumed Insanity level when mastered.")
        public float lucidMindMasteredHpPerInsanity = 100.0f;
        @Comment("Lucid Mind: SHP restored per consumed Insanity level when mastered.")
        public float lucidMindMasteredShpPerInsanity = 200.0f;
        /**
         * The cooldown is 10 seconds whether or not the skill is mastered, because no mastered
         * cooldown field exists.
         */
        @Comment("Lucid Mind cooldown in seconds.")
        public int lucidMindCooldownSeconds = 10;
        /**
         * A 0–1 fraction, so 0.25 is a one-in-four chance per hit.
         */
        @Comment("Induce Delirium: chance to apply Delirium on hit while the user has Insanity.")
        public float induceDeliriumChance = 0.25f;
        /**
         * 600 ticks is 30 seconds at 20 ticks per second.
         */
        @Comment("Induce Delirium: Delirium duration in ticks.")
        public int induceDeliriumDurationTicks = 600;
        @Comment("Induce Delirium: Delirium amplifier.")
        public int induceDeliriumAmplifier = 0;
        @Comment("Induce Delirium: Delirium amplifier when mastered.")
        public int induceDeliriumMasteredAmplifier = 1;
        /**
         * A 12-block radius spans 24 blocks across, and a pulse comes every 600 ticks, or 30
         * seconds, while held.
         */
        @Comment("Psychosis: radius in blocks.")
        public double psychosisRange = 12.0;
        @Comment("Psychosis: ticks between Insanity pulses while held.")
        public int psychosisIntervalTicks = 600;
        @Comment("Psychosis: maximum Insanity level it can build targets to.")
        public int psychosisMaxInsanityLevel = 5;
    }
    /**
     * Cultist gathers sacrifice points from Praise and from kills made while insane, and Carnage
     * turns those points into added spiritual damage on each hit.
     */
    public static class Cultist extends ManasSubConfig {
        @Comment("MP cost to obtain Cultist.")
        public double mpAcquirement = 75000.0;
        @Comment("Max mastery.")
        public int maxMastery = 1000;
        /**
         * As a multiplier, 0.5 halves spiritual damage while the skill is in slot, so a 40-point
         * hit becomes 20.
         */
        @Comment("Joy In Service: spiritual damage multiplier while in slot.")
        public float joySpiritualDamageMultiplier = 0.5f;
        /**
         * At 1 point per kill, 50 kills alone bring Carnage to its 100 cap at 2 damage per point.
         */
        @Comment("Joy In Service: sacrifice points gained for mob kills while insane.")
        public int joyKillSacrificePoints = 1;
        /**
         * 3 matches Lunatic's unmastered Fractured Mind level.
         */
        @Comment("Insanity toggle: Insanity level applied.")
        public int insanityToggleLevel = 3;
        /**
         * A 10,000 EP subordinate killed by an outside source yields 1,500 EP at 0.15.
         */
        @Comment("Greater Good: EP fraction gained from subordinates killed by outside sources when mastered.")
        public double greaterGoodEpFraction = 0.15;
        /**
         * The 13 Praises that reach the Carnage cap cost 130 HP and 260 SHP in all.
         */
        @Comment("Praise: HP damage to self.")
        public float praiseHpCost = 10.0f;
        @Comment("Praise: SHP damage to self.")
        public float praiseShpCost = 20.0f;
        @Comment("Praise: sacrifice points generated.")
        public int praiseSacrificePoints = 4;
        @Comment("Praise cooldown in seconds.")
        public int praiseCooldownSeconds = 5;
        /**
         * At 2 damage per point, 50 sacrifice points reach the 100 cap. With 4 points per Praise
         * that takes 13 Praises, and the 5-second cooldown leaves at least 60 seconds between the
         * first and the last.
         */
        @Comment("Carnage: spiritual damage dealt per sacrifice point.")
        public double carnageDamagePerPoint = 2.0;
        /**
         * A flat limit on the damage added per hit. At the default 2 per point, sacrifice points
         * beyond 50 add nothing more.
         */
        @Comment("Carnage: maximum spiritual damage added per hit.")
        public double carnageDamageCap = 100.0;
    }
    /**
     * Designer mixes scales. The copy chances are written as whole percents, while the recycle,
     * furnace, Apocrypha and Divine Darkness values are 0–1 fractions of max MP or chance.
     */
    public static class Designer extends ManasSubConfig {
        public double mpAcquirement = 95000.0;
        @Comment("Mastered skills required for the alternate Sloth path to obtain Designer.")
        public int slothMasteredSkillsRequired = 100;
        /**
         * 60 minutes is 72,000 ticks at 20 ticks per second.
         */
        @Comment("Minutes spent standing still on a bed for the alternate Sloth path to obtain Designer.")
        public int slothBedMinutesRequired = 60;
        public double byDesignLearningBonus = 6.0;
        public double copyRange = 12.0;
        /**
         * 35 and the mastered 65 are on a 0–100 scale, unlike recycleBonusChance below, where 0.05
         * means 5%.
         */
        public double copyChance = 35.0;
        public double copyChanceMastered = 65.0;
        public int copyCooldown = 60;
        /**
         * Mastery doubles both the chance, 5% to 10%, and the MP fraction, a tenth to a fifth.
         */
        public double recycleBonusChance = 0.05;
        public double recycleBonusChanceMastered = 0.10;
        public double recycleBonusMpFraction = 0.10;
        public double recycleBonusMpFractionMastered = 0.20;
        @Comment("Magicule Furnace: fraction of max MP restored per second (normal / mastered).")
        public double furnaceRestorePercent = 0.03;
        public double furnaceRestorePercentMastered = 0.05;
        /**
         * At 3% of max MP per second, charging from empty to 225% takes 75 seconds. At the
         * mastered 5% it takes 45 seconds.
         */
        @Comment("Magicule Furnace: max MP the furnace can charge to, as a multiple of the user's max MP (2.25 = 225%).")
        public double furnaceMaxMpPercent = 2.25;
        /**
         * The drain is taken every 2 seconds, so per second it is 4% normal and 3% mastered.
         * Mastery lowers the drain rather than raising it.
         */
        @Comment("Apocrypha: fraction of max MP drained every 2 seconds (normal / mastered).")
        public double apocryphaDrainPercent = 0.08;
        public double apocryphaDrainPercentMastered = 0.06;
        /**
         * Mastery triples the attack bonus, 10 to 30, but only doubles the armor bonus, 15 to 30,
         * so both end equal at 30.
         */
        @Comment("Apocrypha: flat attack damage bonus (normal / mastered).")
        public double apocryphaAtkBonus = 10.0;
        public double apocryphaAtkBonusMastered = 30.0;
        @Comment("Apocrypha: flat armor bonus (normal / mastered).")
        public double apocryphaArmorBonus = 15.0;
        public double apocryphaArmorBonusMastered = 30.0;
        /**
         * Over the roughly 28.6 seconds that a full MP bar lasts at the 3.5% drain, 50 damage per
         * second adds up to about 1,430, or about 2,860 when mastered.
         */
        @Comment("Divine Darkness: Holy + Darkness damage per second (normal / mastered).")
        public double divineDarknessDamage = 50.0;
        public double divineDarknessDamageMastered = 100.0;
        /**
         * At 3.5% of max MP per second, a full MP bar with no other gain lasts about 28.6 seconds.
         */
        @Comment("Divine Darkness: fraction of max MP drained per second.")
        public double divineDarknessMpCostPercent = 0.035;
    }

    /**
     * Holds only the two requirements for obtaining the skill, with no cost, cooldown or mastery
     * fields.
     */
    public static class AbsoluteSeverance extends ManasSubConfig {
        public double epRequired = 100000.0;
        public int subordinatesRequired = 10;
    }

    public static class Tempter extends ManasSubConfig {
        public double mpAcquirement = 90000.0;
        /**
         * Skills and spells are counted separately, with 50 mastered of each.
         */
        public int seekerMasteredSkills = 50;
        public int tempterMasteredSpells = 50;
        public double solicitationLearnPoints = 300.0;
        public double endOfWorldLearnPoints = 500.0;
        /**
         * On the same 0–100 scale as Designer's copy chance, mastery more than doubles the chance,
         * 35 to 75. The cooldown of 15 is a quarter of Designer's 60.
         */
        public double copyChance = 35.0;
        public double copyChanceMastered = 75.0;
        public int copyCooldown = 15;
    }

    public static class Ruler extends ManasSubConfig {
        public double mpAcquirement = 100000.0;
        public int maxMastery = 1000;
        public int maxCurseSeals = 16;
    }

    public static class Summoner extends ManasSubConfig {
        public double mpAcquirement = 90000.0;
        public int maxMastery = 1000;
        public int maxSummonEntries = 12;
        /**
         * An int, unlike most ranges in this file, so a fractional range such as 16.5 cannot be
         * set.
         */
        public int summonRange = 16;
    }

    public static class Stealer extends ManasSubConfig {
        public double mpAcquirement = 95000.0;
        public int maxMastery = 1000;
        /**
         * A 0–1 fraction, so one theft in ten succeeds on average. Against a target holding
         * 100,000 energy, the 0.5% fraction below takes 500 per theft.
         */
        public double energyTheftChance = 0.10;
        /**
         * 0.005 is 0.5% per theft.
         */
        public double energyTheftFraction = 0.005;
        /**
         * 300 ticks is 15 seconds.
         */
        public int plunderCooldownTicks = 300;
        /**
         * Four Plunders, 15 seconds apart, take at most 12 skills.
         */
        public int plunderMaxSkills = 3;
    }
    /**
     * Knowledge points are the shared currency. Curiosity and Analyze earn them, and Vast
     * Imagination, Steel Body, Clone Creation, the Analyze categories and the Environmental
     * Control stages read them as scaling or as thresholds.
     */
    public static class Imaginator extends ManasSubConfig {
        @Comment("Magicule cost to acquire Imaginator.")
        public double mpAcquirement = 99000.0;
        /**
         * Mastery doubles the points per advancement, so 40 advancements give 40 points, or 80
         * when mastered.
         */
        @Comment("Curiosity: knowledge points per completed advancement (unmastered / mastered).")
        public int kpPerAdvancement = 1;
        public int kpPerAdvancementMastered = 2;
        @Comment("Analyze: whether analyzing a new entity type grants knowledge points.")
        public boolean analyzeGrantsKp = true;
        /**
         * With interval 5 and multiplier 0.5, the 4th new type gives 4 points, the 5th gives half
         * of 5, the 6th gives 6, and the 10th gives half of 10.
         */
        @Comment("Analyze: the Nth new entity type grants N knowledge points; every Nth-interval type is a dip instead.")
        public int analyzeKpDipInterval = 5;
        /**
         * Before any rounding, the first 10 new types give 1+2+3+4+2.5+6+7+8+9+5 = 47.5 points. A
         * multiplier of 1.0 would remove the dip.
         */
        @Comment("Analyze: multiplier applied on dip types (0.5 = the 5th, 10th, 15th... type gives half).")
        public double analyzeKpDipMultiplier = 0.5;
        /**
         * If potency starts at a multiplier of 1, +1% per point reaches the 3.0 cap at 200 points.
         */
        @Comment("Vast Imagination: potency gained per knowledge point (0.01 = +1%).")
        public double potencyPerKp = 0.01;
        @Comment("Vast Imagination: maximum potency multiplier.")
        public double maxPotency = 3.0;
        /**
         * At 0.5 armor per knowledge point, the 40 armor cap is reached at 80 points.
         */
        @Comment("Steel Body: armor per knowledge point, and the cap.")
        public double steelArmorPerKp = 0.5;
        public double steelMaxArmor = 40.0;
        /**
         * At 0.5% reduction per knowledge point, the 60% cap is reached at 120 points.
         */
        @Comment("Steel Body: physical damage reduction percent per knowledge point, and the cap.")
        public double steelReductionPerKp = 0.5;
        public double steelMaxReduction = 60.0;
        /**
         * With 100 max health, hardening breaks at 30 health.
         */
        @Comment("Steel Body (mastered): health fraction at which hardening breaks into regeneration.")
        public double steelBreakHealthFraction = 0.30;
        /**
         * With 50,000 max MP, a break consumes 10,000.
         */
        @Comment("Steel Body (mastered): fraction of max MP consumed when hardening breaks.")
        public double steelBreakMpFraction = 0.20;
        /**
         * Infinite Regeneration needs 50 points, twice the 25 for Ultraspeed.
         */
        @Comment("Steel Body (mastered): knowledge points for Ultraspeed / Infinite Regeneration.")
        public int steelUltraspeedKp = 25;
        public int steelInfiniteKp = 50;
        @Comment("Steel Body (mastered): seconds the regeneration skill lasts.")
        public int steelRegenSeconds = 60;
        /**
         * 300 seconds is 5 minutes, five times the 60 seconds the regeneration lasts.
         */
        @Comment("Steel Body (mastered): cooldown in seconds before hardening can break into regeneration again.")
        public int steelBreakCooldown = 300;
        /**
         * The clone cap is 5 plus one per 10 knowledge points, limited by the cap. For example, 30
         * points give 8 clones, 50 or more give 10 unmastered, and 100 or more give the mastered
         * 15.
         */
        @Comment("Clone Creation: base clone cap, +1 per this many knowledge points, and caps (unmastered / mastered).")
        public int cloneBase = 5;
        public int cloneKpPerExtra = 10;
        public int cloneCap = 10;
        public int cloneCapMastered = 15;
        /**
         * Body Double at a tenth of 0.10 spends 1% of max MP per clone.
         */
        @Comment("Clone Creation: fraction of max MP consumed per clone (Body Double uses a tenth).")
        public double cloneMpFraction = 0.10;
        /**
         * A clone with 40 max health heals the user 4 when it dies.
         */
        @Comment("Clone Creation: fraction of a clone's max health healed to the user when it dies.")
        public double cloneDeathHealFraction = 0.10;
        /**
         * Creation waits 5 seconds between uses, control only 1.
         */
        @Comment("Clone Creation / Control cooldowns (seconds).")
        public int cloneCooldown = 5;
        public int cloneControlCooldown = 1;
        /**
         * The costs rise 5, 10, 20, 50, each at least double the one before, so a unique skill
         * needs ten times what an intrinsic one does.
         */
        @Comment("Analyze: knowledge points required per skill category.")
        public int analyzeIntrinsicKp = 5;
        public int analyzeCommonKp = 10;
        public int analyzeExtraKp = 20;
        public int analyzeUniqueKp = 50;
        /**
         * Three Analyzes, 20 seconds apart, spend 3,000 magicules.
         */
        @Comment("Analyze: magicule cost, cooldown (seconds) and range.")
        public double analyzeMpCost = 1000.0;
        public int analyzeCooldown = 20;
        public double analyzeRange = 20.0;
        /**
         * A 0–1 floor, so even against far stronger targets at least one attempt in ten succeeds
         * on average.
         */
        @Comment("Analyze: minimum success chance against much stronger targets.")
        public double analyzeMinChance = 0.10;
        /**
         * A temporary copy costs 2,500 magicules and lasts 600 seconds, or 10 minutes, while the
         * 3-second cooldown between copies is short by comparison.
         */
        @Comment("Ability Copy: magicule cost per copy, seconds a temporary copy lasts, and cooldown (seconds).")
        public double copyMpCost = 2500.0;
        public int copyDurationSeconds = 600;
        public int copyCooldown = 3;
        /**
         * Stage thresholds rise 5, 10, 15, 20, so each stage unlocks after the one listed before
         * it.
         */
        @Comment("Environmental Control: knowledge points for each stage (water 3x3, water 5x5, airless, spatial lock).")
        public int envWaterSmallKp = 5;
        public int envWaterLargeKp = 10;
        public int envAirlessKp = 15;
        public int envSpatialLockKp = 20;
        /**
         * Holding for 10 seconds costs 5,000 magicules, and a 15-second cooldown follows the
         * release.
         */
        @Comment("Environmental Control: magicule cost per second held, range, and cooldown (seconds) after release.")
        public double envMpPerSecond = 500.0;
        public double envRange = 20.0;
        public int envCooldown = 15;
        /**
         * At the 3.0 potency cap, the 6 damage per second scales to 18.
         */
        @Comment("Environmental Control: suffocation damage per second in the airless stage (scaled by potency).")
        public float envAirlessDamage = 6.0f;
        /**
         * 100 ticks is 5 seconds.
         */
        @Comment("Environmental Control: ticks conjured water lingers after it is placed.")
        public int envWaterLifetimeTicks = 100;
    }
    /**
     * Sunshine's values fall into three groups: the four mode tunes built by the factory methods
     * below, the Fire Storm and Spiral settings, and attribute bonuses split into six periods of
     * the day from sunrise to night.
     */
    public static class Sunshine extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost to acquire Sunshine.")
        public double epAcquirement = 100000.0;
        /**
         * Sun costs 60 against Roar's 35 but deals 40 against 20, which is twice the damage for
         * less than twice the cost.
         */
        @Comment("Roar mode: MP, damage, explosion radius (scalar), cooldown (seconds).")
        public NightmareSkillModeTune Roar = sunshineRoar();
        @Comment("Sun mode: MP, damage, explosion radius (scalar), cooldown (seconds).")
        public NightmareSkillModeTune Sun = sunshineSun();
        @Comment("Fire Storm mode: MP, primary hit damage, cloud duration (ticks), width/height (scalars), cooldown (seconds).")
        public NightmareSkillModeTune FireStorm = sunshineFireStorm();
        @Comment("Spiral mode: MP, barrier damage, size (scalar), cooldown (seconds).")
        public NightmareSkillModeTune Spiral = sunshineSpiral();
        /**
         * Mastering Fire Storm takes 200, twice the 100 needed to learn it.
         */
        @Comment("Learn threshold for Fire Storm.") public int stormLearnThreshold = 100;
        @Comment("Mastery threshold for Fire Storm.") public int stormMasteryThreshold = 200;
        @Comment("Maximum targeting range for Storm mode.") public double stormRange = 30.0;
        /**
         * With the default 200-tick Fire Storm cloud, a 10-tick hit interval allows up to 20 hits
         * and a 20-tick surge interval allows up to 10 surges.
         */
        @Comment("Ticks between each Fire Storm hit.") public int stormHitInterval = 10;
        @Comment("Ticks between each Fire Storm surge.") public int stormSurgeInterval = 20;
        /**
         * Over one 200-tick cloud, up to 20 hits of 10 secondary magic damage total 200, and up to
         * 10 surges of 30 fire plus 15 magic total 450.
         */
        @Comment("Secondary magic damage per Fire Storm hit.") public float stormMagicDamage = 10.0f;
        @Comment("Fire Storm surge damage.") public float stormFireSurgeDamage = 30.0f;
        @Comment("Secondary surge magic damage.") public float stormMagicSurgeDamage = 15.0f;
        /**
         * 100 ticks is 5 seconds of burning.
         */
        @Comment("Burn ticks applied by Storm.") public int stormBurnTicks = 100;
        @Comment("Spiral barrier height.") public int spiralHeight = 5;
        /**
         * Each bonus group peaks at noon, is equal at day and afternoon, and turns negative from
         * moonrise. Attack, for example, runs from +10 at noon down to -4 at night.
         */
        @Comment("Attack bonus: sunrise") public double attackBonusSunrise = 4.0;
        @Comment("Attack bonus: day") public double attackBonusDay = 6.0;
        @Comment("Attack bonus: noon") public double attackBonusNoon = 10.0;
        @Comment("Attack bonus: afternoon") public double attackBonusAfternoon = 6.0;
        @Comment("Attack bonus: moonrise") public double attackBonusMoonrise = -2.0;
        @Comment("Attack bonus: night") public double attackBonusNight = -4.0;
        /**
         * ADD_MULTIPLIED_TOTAL scales the final attribute value by (1 + amount). So 0.20 at noon
         * gives 1.2 times speed and -0.10 at night gives 0.9 times speed.
         */
        @Comment("Speed bonus (ADD_MULTIPLIED_TOTAL): sunrise") public double speedBonusSunrise = 0.05;
        @Comment("Speed bonus: day") public double speedBonusDay = 0.10;
        @Comment("Speed bonus: noon") public double speedBonusNoon = 0.20;
        @Comment("Speed bonus: afternoon") public double speedBonusAfternoon = 0.10;
        @Comment("Speed bonus: moonrise") public double speedBonusMoonrise = -0.05;
        @Comment("Speed bonus: night") public double speedBonusNight = -0.10;
        /**
         * Max health counts 2 points per heart, so +16 at noon gives eight extra hearts and -4 at
         * night takes two away.
         */
        @Comment("Max health bonus: sunrise") public double healthBonusSunrise = 4.0;
        @Comment("Max health bonus: day") public double healthBonusDay = 8.0;
        @Comment("Max health bonus: noon") public double healthBonusNoon = 16.0;
        @Comment("Max health bonus: afternoon") public double healthBonusAfternoon = 8.0;
        @Comment("Max health bonus: moonrise") public double healthBonusMoonrise = -2.0;
        @Comment("Max health bonus: night") public double healthBonusNight = -4.0;
        /**
         * Armor swings 8 points between noon's +6 and night's -2.
         */
        @Comment("Armor bonus: sunrise") public double armorBonusSunrise = 2.0;
        @Comment("Armor bonus: day") public double armorBonusDay = 4.0;
        @Comment("Armor bonus: noon") public double armorBonusNoon = 6.0;
        @Comment("Armor bonus: afternoon") public double armorBonusAfternoon = 4.0;
        @Comment("Armor bonus: moonrise") public double armorBonusMoonrise = -1.0;
        @Comment("Armor bonus: night") public double armorBonusNight = -2.0;
        /**
         * 1,400 ticks is 70 seconds on toggle, and each refresh gives 600 ticks, or 30 seconds.
         */
        @Comment("Fire resistance duration when toggled on (ticks).") public int rhittaFireResistDuration = 1400;
        @Comment("Fire resistance refresh duration (ticks).") public int rhittaFireResistRefresh = 600;
        /**
         * 500 ticks is 25 seconds.
         */
        @Comment("Glowing duration (ticks).") public int glowingDuration = 500;
        /**
         * Whole-number percents, so a 40-damage Heat hit rises to 44 without Rhitta and to 50 with
         * it.
         */
        @Comment("Damage boost percent to Heat, Light and Fire while toggled (no Rhitta).") public int noRhittaDamagePercentage = 10;
        @Comment("Damage boost percent with Rhitta.") public int hasRhittaDamagePercentage = 25;
    }
    /**
     * Each Sunshine mode factory builds a new NightmareSkillModeTune on every call, so two
     * Sunshine instances never share one tune object and editing one mode cannot change another.
     */
    private static NightmareSkillModeTune sunshineRoar() {
        NightmareSkillModeTune t = new NightmareSkillModeTune();
        // Fields not set here, such as durationTicks and scalar2, keep whatever
        // NightmareSkillModeTune gives them by default. Only Fire Storm sets those two.
        t.magiculeCost = 35.0; t.damage = 20.0f; t.scalar = 2.0f; t.cooldownTicks = 3; return t;
    }

    /**
     * Sun's scalar of 5.0 is the explosion radius named in the Sun field's comment, two and a half
     * times Roar's 2.0.
     */
    private static NightmareSkillModeTune sunshineSun() {
        NightmareSkillModeTune t = new NightmareSkillModeTune();
        t.magiculeCost = 60.0; t.damage = 40.0f; t.scalar = 5.0f; t.cooldownTicks = 5; return t;
    }

    /**
     * The damage of 20 set here is only Fire Storm's primary hit. Its per-hit, surge and burn
     * values live in Sunshine's storm fields.
     */
    private static NightmareSkillModeTune sunshineFireStorm() {
        NightmareSkillModeTune t = new NightmareSkillModeTune();
        // Fire Storm is the only mode that sets durationTicks and scalar2. Per its field comment
        // these are the cloud duration (200 ticks, 10 seconds) and the cloud height, with scalar
        // as the width.
        t.magiculeCost = 75.0; t.damage = 20.0f; t.durationTicks = 200; t.scalar = 6.0f; t.scalar2 = 8.0f; t.cooldownTicks = 8; return t;
    }

    /**
     * Spiral is the costliest mode at 110 and the strongest at 200 damage. Its cooldown of 25 is
     * five times Sun's 5, and scalar 4.5 is the barrier size named in the Spiral field's comment.
     */
    private static NightmareSkillModeTune sunshineSpiral() {
        NightmareSkillModeTune t = new NightmareSkillModeTune();
        t.magiculeCost = 110.0; t.damage = 200.0f; t.scalar = 4.5f; t.cooldownTicks = 25; return t;
    }
    /**
     * separateEP is the only float here. The cost is a double and the cooldowns are whole seconds.
     */
    public static class Manufacturer extends ManasSubConfig {
        @Comment("Magicule cost to acquire the Manufacturer unique skill.")
        public double mpAcquirement = 45000.0D;
        /**
         * At 0.75, a user with 100,000 EP sets a threshold of 75,000 EP.
         */
        @Comment("The EP threshold multiplier required for a target to be affected by Manufacturer Separate.")
        public float separateEP = 0.75f;
        /**
         * Mastery cuts the cooldown from 5 to 3 seconds, letting Separate run 20 times a minute
         * instead of 12.
         */
        @Comment("Cooldown for Manufacturer Separate in seconds.")
        public int separateCooldown = 5;
        @Comment("Cooldown for Manufacturer Separate in seconds when mastered.")
        public int separateCooldownMastered = 3;
    }

    /**
     * Boundless prices its attacks in magicules. Ao and Aka each have a base cost and three verse
     * costs, and Murasaki costs far more than either.
     */
    public static class Boundless extends ManasSubConfig {
        @Comment("EP obtainment cost to acquire Boundless.")
        public double epAcquirement = 180000.0;
        /**
         * For A = 100, C = 100 × 25 = 2,500.
         */
        @Comment("Never Zero cost formula multiplier: C = A * blockCostMultiplier.")
        public double blockCostMultiplier = 25.0;
        /**
         * 0.5 halves an absorbed hit, so 40 damage becomes 20.
         */
        @Comment("Mastered Never Zero damage reduction when the skill absorbs a hit.")
        public double masteredDamageReduction = 0.5;
        /**
         * At 10 magicules per point, nullifying a 40-damage hit drains 400 magicules.
         */
        @Comment("Magicule drain per point of damage when nullifying a mastered hit.")
        public double masteredDrainPerDamage = 10.0;
        @Comment("The Cost of Ao.")
        public double aoMagiculeCost = 30000.0;
        /**
         * Each verse doubles the cost: 60,000, then 120,000, then 240,000.
         */
        @Comment("The Cost of Ao at verse 1, 2 and 3.")
        public double aoVerse1Cost = 60000.0;
        public double aoVerse2Cost = 120000.0;
        public double aoVerse3Cost = 240000.0;
        @Comment("The Cost of Aka.")
        public double akaMagiculeCost = 60000.0;
        /**
         * Aka's verse costs are twice Ao's at every step, matching the doubled base cost.
         */
        @Comment("The Cost of Aka at verse 1, 2 and 3.")
        public double akaVerse1Cost = 120000.0;
        public double akaVerse2Cost = 240000.0;
        public double akaVerse3Cost = 480000.0;
        /**
         * 720,000 is the two third-verse costs added together, Ao's 240,000 plus Aka's 480,000.
         */
        @Comment("The Cost of Murasaki.")
        public double murasakiMagiculeCost = 720000.0;
        /**
         * After Murasaki, Ao and Aka stay locked for 60 seconds.
         */
        @Comment("The Cooldown of Ao and Aka after Murasaki in seconds.")
        public int murasakiCooldown = 60;
        @Comment("Ao Shift magicule cost.")
        public double aoShiftMagiculeCost = 500.0;
        /**
         * Ten seconds of holding drains 30,000, the same as Ao's base cost.
         */
        @Comment("Magicule drained per second while Never Zero is held (mastered).")
        public double neverZeroHeldDrainPerSecond = 3000.0;
        /**
         * 200 ticks is 10 seconds. The Six Eyes value of 100 halves it to 5 seconds.
         */
        @Comment("Ticks of holding needed to fully chant Ao / Aka.")
        public int chantTicks = 200;
        @Comment("Ticks needed to fully chant Ao with Six Eyes.")
        public int sixEyesChantTicks = 100;
        /**
         * 120 every half second is 240 per second at full chant.
         */
        @Comment("Ao pull damage per half second at full chant.")
        public double aoMaxDamage = 120.0;
        /**
         * Murasaki's 800 is more than two and a half times Aka's full 300.
         */
        @Comment("Aka explosion damage at full chant.")
        public double akaMaxDamage = 300.0;
        @Comment("Murasaki damage at full power (split between gravity and spatial, cannot be resisted).")
        public double murasakiDamage = 800.0;
        /**
         * Mastery doubles the teleport range, 15 to 30 blocks, for the same 500-magicule cost.
         */
        @Comment("Ao Shift teleport range (unmastered / mastered).")
        public double aoShiftRange = 15.0;
        public double aoShiftRangeMastered = 30.0;
        /**
         * Ids are namespace:path strings. Going by the comments, a misspelt id counts as no
         * registered skill, and the matching perks or requirements are skipped.
         */
        @Comment("Skill id of the intrinsic Six Eyes. Its perks are skipped while no such skill is registered.")
        public String sixEyesSkillId = "trnightmare:six_eyes";
        @Comment("Skill id of Absolute. Requirements on it are skipped while no such skill is registered.")
        public String absoluteSkillId = "trnightmare:absolute";
    }
    /**
     * Magic learning is governed by a chance, a range and two cooldowns: one after success, and a
     * shorter one after failure.
     */
    public static class InfinitySettings extends ManasSubConfig {
        @Comment("EP obtainment cost to acquire Infinity.")
        public double epAcquirement = 150000.0;
        /**
         * 10% on a 30-point magic hit adds 3.
         */
        @Comment("Magic Damage boost % while Infinity is in-slot (reserved / attribute hooks).")
        public double magicDamageBoostPercent = 10.0;
        /**
         * Held as text because TOML has no UUID type. Any code that turns it into a UUID needs the
         * standard hyphenated hexadecimal form, and changing the value gives the modifier a
         * different id.
         */
        @Comment("UUID for Magic Damage boost attribute modifier (TOML has no UUID type; use string).")
        public String magicDamageBoostId = "d1a3e2b1-8f2a-4c9b-9f1a-123456789abc";
        /**
         * Single-target cancel reaches 20 blocks. The shift-used area form covers a 12-block
         * radius, 24 blocks across.
         */
        @Comment("Range for Absolute Cancel targeting.")
        public double cancelRange = 20.0;
        @Comment("Radius for AoE Absolute Cancel when shift-used.")
        public double cancelRadius = 12.0;
        /**
         * Mastery more than doubles the learning chance, from 15% to 35%.
         */
        @Comment("Chance to learn magic when exposed to it.")
        public double learnChance = 0.15;
        @Comment("Chance to learn magic when Infinity is mastered.")
        public double learnChanceMastered = 0.35;
        @Comment("Range for learning magic from projectiles.")
        public double copyRangeMagic = 20.0;
        /**
         * 40 ticks is 2 seconds after a success, and 20 ticks is 1 second after a failure.
         */
        @Comment("Cooldown in ticks after successfully learning magic.")
        public int copyCooldownSuccess = 40;
        @Comment("Cooldown in ticks after failing to learn magic.")
        public int copyCooldownFail = 20;
        /**
         * An int, so only whole bonuses can be set.
         */
        @Comment("Flat bonus damage when using Tensura magic while toggled.")
        public int tensuraMagicFlatBonus = 20;
        /**
         * With both the cost and the cooldown at 0, Absolute Cancel has no price and no wait by
         * default.
         */
        @Comment("Magicule cost for Absolute Cancel (mode 1); 0 = no cost.")
        public double absoluteCancelMagiculeCost = 0.0;
        @Comment("Cooldown in ticks for Absolute Cancel after use.")
        public int absoluteCancelCooldownTicks = 0;
    }
    public static class Gift extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost to acquire Gift.")
        public double epAcquirement = 75000.0;
        /**
         * 100 ticks is 5 seconds.
         */
        @Comment("Cooldown in ticks after adding a divine protection (Gift Creation, mode 0).")
        public int giftCreationCooldownTicks = 100;
        @Comment("Magicule cost to use Gift Creation (mode 0); 0 disables.")
        public double giftCreationMagiculeCost = 0.0;
    }
    /**
     * Instance fields initialize in source order, so this one runs between acceleration and
     * witchesEnvy. No initializer here reads another field, so its place among the nested classes
     * changes nothing.
     */
    public Laguna Laguna = new Laguna();
    public static class Stripes extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 40000;
        /**
         * Activating and then deactivating Force costs 2,000 twice, 4,000 in all. Object is priced
         * the same.
         */
        @Comment("Magicule Cost to activate or deactivate Force.") public double magiculeCostForce = 2000;
        @Comment("Magicule Cost to activate or deactivate Object.") public double magiculeCostObject = 2000;
        @Comment("List of effects stopped by Force.") public List<String> effectImmunities = List.of("tensura:disintegration","tensura:chill","tensura:frost","tensura:burden","tensura:webbed","minecraft:slowness","minecraft:mining_fatigue","minecraft:slow_falling");
        /**
         * Force and Object have the same 10-second default, but in separate fields, so each must
         * be changed on its own.
         */
        @Comment("Cooldown for activating and deactivating Force in seconds.") public int forceCooldown = 10;
        @Comment("Cooldown for activating and deactivating Object in seconds.") public int objectCooldown = 10;
        /**
         * A percent, so 50 stops half and a 40-damage hit comes through as 20.
         */
        @Comment("Percentage of damage stopped by Object.") public float objectBlockPercentage = 50;
        @Comment("Damage multiplier for a physical attack to force.") public float forceDamage = 30;
    }
    public static class Lemegeton extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 35000;
        /**
         * Demon Seal's 50,000 costs more than the 35,000 needed to acquire Lemegeton.
         */
        @Comment("Magicule Cost to activate Demon Seal.") public double magiculeCostSeal = 50000;
        @Comment("Magicule Cost to activate Key's Defense.") public double magiculeStartCostKey = 5000;
        @Comment("Magicule Cost to activate Magic Cancel.") public double magiculeCostCancel = 5000;
        /**
         * A 20-damage hit blocked by Key's Defense costs 20 × 50 = 1,000 magicules.
         */
        @Comment("Magicule Cost multiplier for Key's Defense (eg, 50 magicule for 1 damage).") public double magiculeCostKey = 50;
        @Comment("Cooldown for activating Demon Seal.") public int sealCooldown = 300;
        /**
         * A cooldown of 0 puts no wait between Key's Defense activations.
         */
        @Comment("Cooldown for activating Key's Defense.") public int keyCooldown = 0;
        @Comment("Cooldown for activating Magic Cancel.") public int cancelCooldown = 60;
        @Comment("Duration of cooldown inflicted by Magic Cancel.") public int cancelDuration = 300;
        /**
         * These are percentages, not fractions, so 80 means 80 out of 100.
         */
        @Comment("What percentage of the user's EP must be greater than the targeted mob for Demon Seal.") public float sealMobPercentage = 80;
        /**
         * With 100,000 EP, the user can seal mobs below 80,000 EP but players only below 40,000.
         */
        @Comment("What percentage of the user's EP must be greater than the targeted player for Demon Seal.") public float sealPlayerPercentage = 40;
        /**
         * An int multiplier, so 2 turns a 30-point Magic hit into 60.
         */
        @Comment("How much are Magic and Holy damage multiplied by the toggle.") public int damageMultiplier = 2;
        /**
         * 1,000 each, far above Glorious's 4 and Investigator's 10 for skills.
         */
        @Comment("Learning point boost for spells") public double learningPoint = 1000;
        @Comment("Mastery point gain for Spells") public double masteryPoint = 1000;
    }
    /**
     * Most values are built from the digit 4. No Escape and Death's Door cost 4,444 each, so using
     * both spends 8,888.
     */
    public static class Ending extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 44444;
        @Comment("Magicule Cost to activate No Escape.") public double magiculeCostPull = 4444;
        @Comment("Magicule Cost to activate Death's Door.") public double magiculeCostDoor = 4444;
        @Comment("Damage dealt by no escape.") public int pullDamage = 44;
        @Comment("Cooldown for activating No Escape.") public int pullCooldown = 44;
        @Comment("Cooldown for activating Death's Door.") public int doorCooldown = 444;
        @Comment("Cooldown for removing cook and altered cooked damage automatically.") public int healCooldown = 1;
    }
    public static class Processor extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 40000;
        @Comment("Magicule Cost to activate Allocate.") public double magiculeCostAllocate = 1000;
        @Comment("Magicule Cost to activate Overclock.") public double magiculeCostClock = 15000;
        /**
         * With the base 2 threads, the per-thread buffs give 2 invulnerability frames and 4
         * casting time.
         */
        @Comment("Base number of Threads") public int defaultThreads = 2;
        @Comment("Number of Threads on Mastery.") public int masteryThreads = 3;
        @Comment("Cooldown for activating Allocate.") public int allocateCooldown = 10;
        @Comment("How long overclock buffs user at base.") public int clockBuffTime = 40;
        /**
         * A 30 percent buff turns a value of 100 into 130.
         */
        @Comment("The base percentage of the overclock buff.") public int clockBuffPerc = 30;
        /**
         * 300 seconds is 5 minutes with the skill disabled.
         */
        @Comment("How long the skill is disabled after using overclock in seconds.") public int clockCooldown = 300;
        /**
         * With the 3 mastered threads this gives 3 extra invulnerability frames and 6 casting
         * time.
         */
        @Comment("How many frames of invulnerability dodging is buffed by per thread.") public int iFrameBuff = 1;
        @Comment("CastingTime buff per thread.") public int castBuff = 2;
    }
    public static class SoulShrine extends ManasSubConfig {
         @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 75000;
         @Comment("Magicule Cost to Divergent Fist or Cursed Energy reinforcement.") public double magiculeCostFist = 100;
         @Comment("Magicule Cost to activate Simple Domain.") public double magiculeCostSimple = 2000;
         /**
          * 1.5 turns a 20-damage punch into 30.
          */
         @Comment("Damage multiplier dealt by divergent unmastered.") public double divergentDamage = 1.5;
         @Comment("Damage dealt by reinforcement mastered.") public double reinforcementDamage = 2;
         /**
          * The stored value is one below the cooldown in use, so 2 means 3 and 0 means 1.
          */
         @Comment("Cooldown for activating Divergent Fist minus one.") public int divergentCooldown = 2;
         @Comment("Cooldown for activating Reinforcement minus one.") public int reinforcementCooldown = 0;
         /**
          * Mastery doubles Simple Domain from 30 to 60 seconds, against a 120-second cooldown:
          * first a quarter of it, then half.
          */
         @Comment("How long simple domain lasts in seconds.") public int simpleDuration = 30;
         @Comment("How long simple domain lasts in seconds with mastery.") public int simpleDurationMastered = 60;
         @Comment("Cooldown for Simple Domain.") public int simpleCooldown = 120;
         @Comment("Chance out of 100 for a physical attack to trigger a black flash without mastery.") public int flashChance = 1;
         @Comment("Chance out of 100 for a physical attack to trigger a black flash with mastery.") public int  flashChanceMastered = 5;
         /**
          * The Zone bonus adds to the base chance: 1 + 20 = 21 unmastered, 5 + 20 = 25 mastered.
          */
         @Comment("How much having Zone effect increases chances out of 100.") public int flashZoneChance = 20;
         @Comment("List of effects User is immune to.") public List<String> effectImmunities = List.of("tensura:black_burn","tensura:spatial_blockade","tensura:soul_drain");
         /**
          * A percent, so 50 halves magical and spiritual hits and 40 becomes 20.
          */
         @Comment("Percentage of magical and spiritual damage resisted when in simple domain.") public double simpleResistance = 50;
         /**
          * 2.5 turns a 20-damage hit into 50.
          */
         @Comment("Damage multiplier on an attack with black flash.") public double flashMultiplier = 2.5;
    }
    public static class Handler extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 75000;
        /**
         * A skill upgrade costs 2,000, twenty times the 100 for an attribute upgrade.
         */
        @Comment("Magicule Cost to upgrade attributes.") public double magiculeAttributes = 100;
        @Comment("Magicule Cost to upgrade a skill.") public double magiculeCostUpgrade = 2000;
        @Comment("Cooldown for upgrading attributes.") public int attributeCooldown = 30;
        @Comment("Cooldown for upgrading a skill mode.") public int upgradeCooldown = 120;
        /**
         * The applied factor is 1 plus this value, so 0 leaves base attributes unchanged.
         */
        @Comment("Multiplier buff applied to base attributes (0.5 is 1.5x base, 1.5 is 2.5x base).") public double attributeMultiplier = 0.5;
        /**
         * List.of gives an immutable list. Any code that adds or removes entries at runtime gets
         * an UnsupportedOperationException, and the same holds for every other List.of default in
         * this file.
         */
        @Comment("List of skills Handler is allowed to upgrade. (is every skill it can by default)") public List<String> allowedSkills = List.of("tensura:cook","trnightmare:concentrator","trnightmare:ideal","trnightmare:avalon","tensura:gravity_field","tensura:water_blade","tensura:hero_haki");
        /**
         * At 2 per skill, altering five skills gives 10 mastery.
         */
        @Comment("Mastery gained per skill altered.") public int masteryGainMultiplier = 2;
    }
    public static class Robotnic extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 65000;
        @Comment("Magicule Cost to take apart an item.") public double magiculeCostItem = 100;
        @Comment("Magicule Cost to take apart a skill.") public double magiculeCostData = 2000;
        /**
         * Applied to 10,000, 0.3 gives 3,000, or 5,000 at the mastered 0.5. The aura gains for
         * items step from 0.5 to 0.75 in the same way.
         */
        @Comment("Magicule gain multiplier for deconstructing skills.") public double mpGain = 0.3f;
        @Comment("Magicule gain multiplier for deconstructing skills on mastery.") public double mpGainMastered = 0.5f;
        @Comment("Aura gain multiplier for deconstructing itemss.") public double apGain = 0.5f;
        @Comment("Aura gain multiplier for deconstructing items on mastery.") public double apGainMastered = 0.75f;
        /**
         * Skills wait 120 against 30 for items, four times longer.
         */
        @Comment("Cooldown for deconstructing Items.") public int itemCooldown = 30;
        @Comment("Cooldown for deconstructing skills.") public int skillCooldown = 120;
    }
    public static class Glorious extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 75000;
        /**
         * 0.5 halves the magicule cost of ultraspeed regeneration.
         */
        @Comment("Magicule Cost multiplier for ultraspeed regen.") public double regenCostMultiplier = 0.5;
        @Comment("Dodge ignoring chance.") public double dodgeChanceIgnore = 50;
        @Comment("Level of Presence Sense.") public int presenceSense = 2;
        /**
         * Glorious stores its learning and mastery boosts as double, while Investigator stores its
         * own as int, though both are points for skills.
         */
        @Comment("Learning point boost for skills") public double learningPoint = 4;
        @Comment("Mastery point gain for Skills") public double masteryPoint = 4;
    }
    public static class Elegy extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 90000;
        @Comment("Multiplier for Barrier Refinement.") public double refinementMultiplier = 2;
        /**
         * A Counter Barrier spends 100 magicules and 100 barrier points together.
         */
        @Comment("Magicule Cost to activate Counter Barrier.") public double magiculeCostCounter = 100;
        @Comment("Barrier Cost to activate Counter Barrier.") public double barrierCostCounter = 100;
        /**
         * 10 barrier points cost 1,000 magicules or 50 health.
         */
        @Comment("Magicules per Barrier point from Stability.") public double stabilityMagicule = 100;
        @Comment("Health per Barrier point from Stability.") public double stabilityHealth = 5;
        @Comment("Cooldown for activating Counter Barrier.") public int counterCooldown = 10;
        @Comment("Cooldown for activating Stability.") public int stabilityCooldown = 60;
    }
    /**
     * Carnation repeats abundanceMultiplier, snackmultiplier and bondsCooldown with the same
     * defaults but in its own fields, so a change here does not reach Carnation.
     */
    public static class SentientBeing extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 95000;
        @Comment("Multiplier for Magicule Regeneration via Abundance.") public double abundanceMultiplier = 2;
        /**
         * Doubled on mastery, 5 becomes 10.
         */
        @Comment("Multiplier for Magicule Regeneration via Snack For Later (doubled on mastery).") public double snackmultiplier = 5;
        @Comment("Cooldown for activating Family Bonds!.") public int bondsCooldown = 120;
    }
    public static class Investigator extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 75000;
        /**
         * Mastery triples the appraisal level, 5 to 15.
         */
        @Comment("Level of Analytical Appraisal.") public int appraisalLevel = 5;
        @Comment("Level of Analytical Appraisal when Mastered.") public int appraisalLevelMastered = 15;
        @Comment("Critical Attack chance.") public double critChance = 30;
        @Comment("Dodge ignoring chance.") public double dodgeChanceIgnore = 40;
        @Comment("Dodge chance.") public double dodgeChance = 50;
        @Comment("Projectile dodge chance.") public double dodgeChanceProjectile = 25;
        @Comment("List of blocks highlighted by Pursuit of Surprise.") public List<String> surpriseBlocks = List.of("minecraft:tnt","minecraft:tnt_minecart","minecraft:end_crystal","minecraft:trapped_chest","minecraft:powdered_snow","minecraft:sculk_sensor");
        @Comment("List of blocks highlighted by Pursuit of Treasure.") public List<String> treasureBlocks = List.of("tensura:charybdis_core","minecraft:chest","minecraft:barrel","minecraft:dragon_egg","minecraft:ancient_debris","tensura:magic_ore");
        @Comment("Cooldown for Pursuit of Tutelage.") public int tutelageCooldown = 60;
        /**
         * A double here, while Glorious stores its Presence Sense level as an int.
         */
        @Comment("The level of Presence Sense when activated.") public double presenceSense = 3;
        @Comment("The bonus Presence Sense Radius when activated.") public double presenceRadius = 20;
        @Comment("Learning point boost for skills") public int learningPoint = 10;
        @Comment("Mastery point gain for Skills") public int masteryPoint = 10;
    }
    public static class Carnation extends ManasSubConfig {
        /**
         * 295,000 is the highest mpAcquirement among the groups in this file.
         */
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 295000;
        @Comment("Dragon Essence requirement.") public int essenceRequirementDragon = 10;
        @Comment("Multiplier for Magicule Regeneration via Abundance.") public double abundanceMultiplier = 2;
        @Comment("Multiplier for Magicule Regeneration via Snack For Later (doubled on mastery).") public double snackmultiplier = 5;
        @Comment("Cooldown for activating Recovery.") public int recoveryCooldown = 10;
        @Comment("Cooldown for activating Family Bonds!.") public int bondsCooldown = 120;
        /**
         * Healing 20 HP costs 1,800 magicules unmastered and 900 when mastered.
         */
        @Comment("Magicule cost of Recovery per HP healed while unmastered.") public double recoveryCost = 90;
        @Comment("Magicule cost of Recovery per HP healed while mastered.") public double recoveryCostMastered = 45;
        /**
         * No mastered SHP rate exists, so healing 20 SHP costs 1,400 magicules whether or not the
         * skill is mastered.
         */
        @Comment("Magicule cost of Recovery per SHP healed.") public double recoveryCostSHP = 70;
        /**
         * Mastery widens Predation's reach by half, from 10 to 15 blocks.
         */
        @Comment("The max range in block of the Predation Mode.") public double predationRange = 10.0;
        @Comment("The max range in block of the Predation Mode when mastered.") public double predationRangeMastered = 15.0;
        @Comment("The attack damage of the Predation Mode.") public float predationDamage = 100.0f;
        @Comment("Activation Speed Multiplier when activating the Corrosion Mode.") public double corrosionSpeedMultiplier = 0.5;
        @Comment("The amount of EP that the user drains from target using the Predation Mode.") public float predationEPDrain = 1000f;
        /**
         * A percent, so 30 means about three tries in ten, each taking up to 3 skills.
         */
        @Comment("The chance to obtain skills from targets without killing them with the Predation Mode.") public float predationSkillChance = 30f;
        @Comment("The number of skills to gain from targets at a time without killing them with the Predation Mode.") public int predationSkillNumber = 3;
        /**
         * 100 ticks is 5 seconds.
         */
        @Comment("The duration in tick of the Corrosion effect applied by the Predation Mode.") public int predationCorrosionDuration = 100;
        @Comment("The level of the Corrosion effect applied by the Predation Mode.") public int predationCorrosionLevel = 2;
        /**
         * At 0.5, killing a 10,000 EP target converts 5,000 EP to the user.
         */
        @Comment("The multiplier of the target's EP to be turned into the user's EP when killed with the Predation Mode.") public float predationEPSteal = 0.5f;
    }
    public static class Saint extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 95000;
        /**
         * With 100,000 max magicules, 90% is 90,000.
         */
        @Comment("Percentage of magicules required to generate Spiritron Points.") public double spiritronReqPercent = 90;
        @Comment("Number of Spiritrons generated (Unmastered).") public int spGenerationDefault = 1;
        @Comment("Number of Spiritrons generated (Mastered).") public int spGenerationMastered = 5;
        /**
         * 50 points take 50 generations at the unmastered 1, or 10 at the mastered 5.
         */
        @Comment("Spiritron Points required to purify attacks.") public int spPurifyRequirement = 50;
        /**
         * The default of 20 becomes 40 once mastered.
         */
        @Comment("Amount of Holy Damage dealt by physical attacks (Doubled on mastery).") public double purifyDamage = 20;
        /**
         * Mastery triples the Holy buff, 25 to 75, while halving the self damage, 50 to 25.
         */
        @Comment("Amount Holy damage is buffed by Holy Miracle.") public double miracleBuff = 25;
        @Comment("Amount Holy damage is buffed by Holy Miracle when mastered.") public double miracleBuffMastered = 75;
        @Comment("Amount of damage dealt to user by Holy Miracle.") public double miracleDebuff = 50;
        @Comment("Amount of damage dealt to user by Holy Miracle when mastered.") public double miracleDebuffMastered = 25;
        /**
         * Disintegration needs both 75 Spiritron Points and 25,000 magicules, which is 25 points
         * more than purifying.
         */
        @Comment("Spiritron Points required to cast Disintegration.") public int spDisintegrationRequirement = 75;
        @Comment("Magicules required to cast Disintegration.") public double mpDisintegrationRequirement = 25000;
        @Comment("Amount of damage dealt by disintegration.") public float disintegrationDamage = 150f;
        @Comment("Amount of Holy damage dealt by Melt Cut.") public double meltDamage = 75;
        @Comment("Cooldown of Melt Cut.") public int meltCooldown = 1;
    }
    public static class CoffinOfDarkness extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.") public double mpAcquirement = 100000;
        /**
         * Full Counter's 50,000 is half the acquisition cost and ten times Divine Slayer's 5,000.
         */
        @Comment("Magicule Cost to activate Full Counter.") public double magiculeCostCounter = 50000;
        @Comment("Magicule Cost to activate Divine Slater.") public double magiculeCostSlayer = 5000;
        @Comment("Cooldown for activating Full Counter.") public int counterCooldown = 5;
        @Comment("Cooldown for activating Divine Slayer.") public int slayerCooldown = 60;
        /**
         * The revive cooldown of 1,200 is three times the 400 that Assault Mode lasts.
         */
        @Comment("Cooldown for reviving with Assault Mode.") public int assaultCooldown = 1200;
        @Comment("Duration of Assault Mode after revival.") public int assaultDuration = 400;
        /**
         * A 30-damage attack is reflected as 60, or 120 when mastered.
         */
        @Comment("Damage multiplier on reflected attacks when not mastered.") public double reflectMultiplierUnmastered = 2;
        @Comment("Damage multiplier on reflected attacks when mastered.") public double reflectMultiplierMastered = 4;
    }
    /**
     * Snatch has four parts: Fox Hunt with its item and organ steals, Physical Hunt draining EP in
     * pulses, the organ effects, and Physical Burden, which builds up from overuse.
     */
    public static class Snatch extends ManasSubConfig {
        @Comment("Magicule acquirement cost.") public double mpAcquirement = 88000;
        /**
         * Mastery doubles Fox Hunt's range, 10 to 20, and halves its cooldown, 20 to 10 seconds.
         */
        @Comment("Fox Hunt range while unmastered.") public double foxRange = 10.0;
        @Comment("Fox Hunt range while mastered.") public double foxRangeMastered = 20.0;
        @Comment("Fox Hunt cooldown in seconds while unmastered.") public int foxCooldown = 20;
        @Comment("Fox Hunt cooldown in seconds while mastered.") public int foxCooldownMastered = 10;
        @Comment("Short Fox Hunt cooldown in seconds when nothing was rolled (no target, hand not empty, target holds nothing).") public int foxFailCooldown = 3;
        /**
         * 300 ticks is 15 seconds.
         */
        @Comment("Ticks the Fox Hunt organ menu stays valid after opening.") public int organChoiceTimeoutTicks = 300;
        @Comment("Physical Hunt range while unmastered.") public double physicalRange = 10.0;
        @Comment("Physical Hunt range while mastered.") public double physicalRangeMastered = 20.0;
        /**
         * A 10-tick interval gives 2 pulses per second, so 1.5% per pulse drains 3% of the
         * target's EP each second.
         */
        @Comment("Ticks between Physical Hunt drain pulses.") public int physicalPulseTicks = 10;
        @Comment("Percent EP drained per Physical Hunt pulse.") public double physicalDrainPercent = 1.5;
        /**
         * A 0–1 fraction, unlike the organ base chances below, which are percents. At 2 pulses a
         * second, 0.25 gives on average half a proc, or 3 damage, per second.
         */
        @Comment("Chance to inflict direct damage on each Physical Hunt pulse.") public double physicalDamageChance = 0.25;
        @Comment("Direct damage dealt when Physical Hunt damage procs.") public float physicalDamageAmount = 6.0f;
        /**
         * 40 ticks is 2 seconds, the same as one Slowness ramp step.
         */
        @Comment("Debuff duration from Physical Hunt pulses.") public int physicalDebuffDurationTicks = 40;
        @Comment("Starting Slowness amplifier from Physical Hunt pulses.") public int physicalSlownessAmplifier = 0;
        /**
         * Starting at amplifier 0 and rising one level per 40 held ticks, Slowness reaches the cap
         * of 4 after 160 ticks, or 8 seconds of continuous hold.
         */
        @Comment("Continuous hold ticks needed for Physical Hunt's Slowness to rise by one level.") public int physicalSlownessRampTicks = 40;
        @Comment("Highest Slowness amplifier Physical Hunt can ramp up to.") public int physicalSlownessMaxAmplifier = 4;
        @Comment("Weakness amplifier from Physical Hunt pulses.") public int physicalWeaknessAmplifier = 1;
        @Comment("Fragility amplifier from Physical Hunt pulses.") public int physicalFragilityAmplifier = 0;
        /**
         * 60 ticks is 3 seconds of buffs.
         */
        @Comment("Buff duration granted to the user from Physical Hunt pulses.") public int physicalBuffDurationTicks = 60;
        @Comment("Strengthen amplifier granted to the user from Physical Hunt pulses.") public int physicalStrengthenAmplifier = 1;
        @Comment("Resistance amplifier granted to the user from Physical Hunt pulses.") public int physicalResistanceAmplifier = 0;
        @Comment("Haste amplifier granted to the user from Physical Hunt pulses.") public int physicalHasteAmplifier = 0;
        /**
         * At 2 pulses a second, this heals 1 health per second.
         */
        @Comment("Flat health restored to the user per Physical Hunt pulse.") public float physicalSelfHeal = 0.5f;
        @Comment("Heart steal base success chance (in percent).") public double heartBaseChance = 1.0;
        @Comment("Stomach steal base success chance (in percent).") public double stomachBaseChance = 25.0;
        @Comment("Lungs steal base success chance (in percent).") public double lungsBaseChance = 20.0;
        @Comment("Liver steal base success chance (in percent).") public double liverBaseChance = 30.0;
        /**
         * At the EP scale cap of 2.0 and the mastered multiplier of 1.10, Eyes reach 15 × 2.0 ×
         * 1.10 = 33%.
         */
        @Comment("Eyes steal base success chance (in percent).") public double eyesBaseChance = 15.0;
        /**
         * The organ chance is base times EP scale, with the scale kept between these two bounds,
         * and times 1.10 when mastered. Heart at 1% base ranges from 0.25% up to 1 × 2.0 × 1.10 =
         * 2.2%.
         */
        @Comment("Minimum EP scaling multiplier for organ steal chance.") public double organEpScaleMin = 0.25;
        @Comment("Maximum EP scaling multiplier for organ steal chance.") public double organEpScaleMax = 2.0;
        @Comment("Extra organ steal chance multiplier while mastered.") public double masteredOrganChanceMultiplier = 1.10;
        @Comment("Damage dealt instead of instant kill when Heart is blocked by infinite regen/spiritual.") public float heartFallbackDamage = 1000.0f;
        /**
         * 600 ticks is 30 seconds.
         */
        @Comment("Duration for Stomachless effects (Hunger for players, Weakness + Slowness II for everyone).") public int stomachlessDurationTicks = 600;
        /**
         * Effect amplifiers count from 0, so 1 here is level II.
         */
        @Comment("Weakness amplifier applied by a stolen Stomach.") public int stomachWeaknessAmplifier = 1;
        @Comment("Duration for Lungs suffocation effects; air stays empty for this long.") public int suffocationDurationTicks = 600;
        @Comment("Wither amplifier applied by Lungs suffocation.") public int suffocationWitherAmplifier = 0;
        /**
         * Over the 600-tick suffocation, a 20-tick interval gives 30 hits of 2 damage, or 60
         * damage in all.
         */
        @Comment("Drowning damage dealt by a stolen Lungs each interval.") public float suffocationDamage = 2.0f;
        @Comment("Ticks between drowning damage from a stolen Lungs.") public int suffocationDamageIntervalTicks = 20;
        /**
         * 400 ticks is 20 seconds, and the amplifier 1 below is Poison II.
         */
        @Comment("Duration for Liver effects (Poison + Nausea).") public int liverDurationTicks = 400;
        @Comment("Poison amplifier applied by a stolen Liver.") public int liverPoisonAmplifier = 1;
        /**
         * 200 ticks is 10 seconds.
         */
        @Comment("Duration for Eyes effects (Blindness + True Blindness).") public int eyesDurationTicks = 200;
        @Comment("Chip damage used by non-heart organ steals.") public float organChipDamage = 8.0f;
        /**
         * Luck III adds 6 percent before the 0 to 100 clamp.
         */
        @Comment("Item steal formula bonus: added percent per Luck level.") public double itemLuckBonusPercentPerLevel = 2.0;
        @Comment("Minimum clamp for item steal chance.") public double itemChanceClampMin = 0.0;
        @Comment("Maximum clamp for item steal chance.") public double itemChanceClampMax = 100.0;
        /**
         * With a multiplier of 2.0, a user with 50,000 EP triggers burden against targets of
         * 100,000 EP or more.
         */
        @Comment("Physical Burden triggers when target EP >= user EP * this multiplier.") public double burdenTargetEpMultiplier = 2.0;
        /**
         * At the decay rate of 5 per second, a full 80 ticks of accumulated use fades completely
         * in 16 seconds.
         */
        @Comment("Accumulated Physical Hunt use (in ticks, across holds and taps) that counts as overuse.") public int burdenOveruseThresholdTicks = 80;
        @Comment("Accumulated Physical Hunt use that fades away per second.") public double burdenOveruseDecayPerSecond = 5.0;
        /**
         * 40 ticks is 2 seconds between applications.
         */
        @Comment("Minimum ticks between Physical Burden applications.") public int burdenTriggerIntervalTicks = 40;
        @Comment("Maximum Physical Burden stack count.") public int burdenMaxStacks = 5;
        @Comment("Base Physical Burden debuff duration.") public int burdenDurationTicks = 140;
        /**
         * Five stacks last 140 + 4 × 30 = 260 ticks, or 13 seconds.
         */
        @Comment("Extra burden duration per stack after the first.") public int burdenDurationPerStackTicks = 30;
        @Comment("Physical Burden slowness amplifier.") public int burdenSlownessAmplifier = 1;
        @Comment("Physical Burden weakness amplifier.") public int burdenWeaknessAmplifier = 0;
        @Comment("Physical Burden mining fatigue amplifier.") public int burdenMiningFatigueAmplifier = 0;
        @Comment("Self-damage dealt when a severe burden trigger happens.") public float burdenSelfDamage = 4.0f;
        /**
         * Severe burden comes at 3 stacks, before the maximum of 5.
         */
        @Comment("Stack threshold that counts as severe burden even without high-EP targets.") public int burdenSevereStackThreshold = 3;
        /**
         * 0.35 is a little over one chance in three.
         */
        @Comment("Chance to be incapacitated on severe Physical Burden.") public double burdenIncapacitateChance = 0.35;
        /**
         * 80 ticks is 4 seconds of paralysis.
         */
        @Comment("Paralysis duration when Physical Burden incapacitates the user; their magicule is also emptied.") public int burdenIncapacitateDurationTicks = 80;
        /**
         * 100 ticks is 5 seconds. If one stack falls per interval, 5 stacks clear in 25 seconds.
         */
        @Comment("Ticks between automatic burden stack decay.") public int burdenDecayIntervalTicks = 100;
        /**
         * At 160 ticks, the mastered threshold is double the 80-tick unmastered overuse threshold.
         */
        @Comment("Mastered-only accumulated use (ticks) before mild aftereffects can appear.") public int masteredAftereffectThresholdTicks = 160;
        /**
         * Checks come every 80 ticks, or 4 seconds, each with a 0.20 chance, one in five. The
         * aftereffects last 40 ticks, or 2 seconds.
         */
        @Comment("Mastered-only interval checks for mild aftereffects.") public int masteredAftereffectIntervalTicks = 80;
        @Comment("Mastered-only chance to suffer mild aftereffects when overusing.") public double masteredAftereffectChance = 0.20;
        @Comment("Duration of mastered mild aftereffects.") public int masteredAftereffectDurationTicks = 40;
    }
    public static class Breaker extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost for Breaker.")
        public double mpAcquirement = 90000.0;
        /**
         * As a multiplier, 20 turns a regen of 50 per second into 1,000. Aura uses the same 20.
         */
        @Comment("Magicule regen multiplier while Boundary Breaker is active (mode 0).")
        public double BreakerMPRegenMulti = 20.0;
        @Comment("Aura regen multiplier while Boundary Breaker is active (mode 0).")
        public double BreakerAPRegenMulti = 20.0;
    }
    public static class Stasis extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost to acquire Stasis.")
        public double epAcquirement = 70000.0;
        @Comment("Learning / mastery point cost.")
        public double learningCost = 1000.0;
        @Comment("Max mastery.")
        public int maxMastery = 1000;
        /**
         * A 60-second cooldown against a 600-tick, 30-second effect.
         */
        @Comment("Fixed State: cooldown in seconds")
        public int fixedStateCooldownSeconds = 60;
        @Comment("Fixed State: effect duration (ticks)")
        public int fixedStateDurationTicks = 600;
        @Comment("Air Wall: magicules drained per second while held.")
        public double airWallMagiculePerSecond = 1000.0;
        /**
         * A half-size of 2.5 makes the wall 5 blocks wide, centred 2.75 blocks in front of the
         * caster.
         */
        @Comment("Air Wall: horizontal half-size of the wall (blocks)")
        public double airWallHalfSize = 2.5;
        @Comment("Air Wall: distance in front of the caster (blocks)")
        public double airWallCenterDistance = 2.75;
        /**
         * 0.35 is about a third of a block.
         */
        @Comment("Air Wall: thickness along the facing axis (blocks).")
        public double airWallThickness = 0.35;
    }

    /**
     * Cadence holds its own copies of the Stasis fields. Editing a Stasis value never changes the
     * matching Cadence value.
     */
    public static class Cadence extends ManasSubConfig {
        /**
         * 170,000 is 100,000 more than Stasis's 70,000.
         */
        @Comment("EP / magicule obtainment cost to acquire Cadence (evolution of Stasis).")
        public double epAcquirement = 170000.0;
        @Comment("Learning / mastery point cost.")
        public double learningCost = 1000.0;
        @Comment("Max mastery.")
        public int maxMastery = 1000;

        @Comment("Fixed State: cooldown in seconds.")
        public int fixedStateCooldownSeconds = 60;
        @Comment("Fixed State: effect duration (ticks).")
        public int fixedStateDurationTicks = 600;

        @Comment("Air Wall: magicules drained per second while held.")
        public double airWallMagiculePerSecond = 1000.0;
        @Comment("Air Wall: horizontal half-size of the wall (blocks).")
        public double airWallHalfSize = 2.5;
        @Comment("Air Wall: distance in front of the caster (blocks).")
        public double airWallCenterDistance = 2.75;
        @Comment("Air Wall: thickness along the facing axis (blocks).")
        public double airWallThickness = 0.35;

        /**
         * Double Air Wall's 1,000 per second.
         */
        @Comment("Time Control (hold): magicules per second.")
        public double timeControlMagiculePerSecond = 2000.0;
        @Comment("Half-width (blocks) of Time Control / Time Freeze field around the user (4 => 8 blocks wide).")
        public int timeControlHalfWidth = 4;

        /**
         * The learn points rise 100, 250, 2,000, so Time Freeze unlocks first and Block
         * Acceleration last.
         */
        @Comment("Learn points required for Time Freeze mode.")
        public double learnPointsTimeFreeze = 100.0;
        @Comment("Learn points required for White Lock mode.")
        public double learnPointsWhiteLock = 250.0;
        @Comment("Learn points required for Block Acceleration mode.")
        public double learnPointsBlockAccel = 2000.0;

        /**
         * Time Freeze waits 30 seconds, White Lock 45 and Block Acceleration 20.
         */
        @Comment("Cooldown in seconds for Time Freeze.")
        public int timeFreezeCooldownSeconds = 30;
        /**
         * 60 ticks is 3 seconds per pulse.
         */
        @Comment("Duration in ticks for one Time Freeze pulse.")
        public int timeFreezePulseDurationTicks = 60;
        @Comment("Cooldown in seconds for White Lock.")
        public int whiteLockCooldownSeconds = 45;
        @Comment("Cooldown in seconds for placing Block Acceleration.")
        public int blockAccelCooldownSeconds = 20;

        @Comment("Block accel bonus random ticks")
        public int blockAccelBonusRandomTicks = 19;
        /**
         * Time Freeze spawns 12 per tick against Time Control's 8. At 20 ticks a second, that is
         * 240 and 160 a second.
         */
        @Comment("Time Control snowflake spawn density (0 disables)")
        public int timeControlSnowflakesPerTick = 8;
        @Comment("Time Freeze: snowflake spawn density (0 disables)")
        public int timeFreezeSnowflakesPerTick = 12;
    }
    public static class Laguna extends ManasSubConfig {
        @Comment("List of banned Laguna Skills.") public List<String> bannedSkills = List.of();
        /**
         * Both lists come from List.of. The banned list starts empty, so by default nothing is
         * banned.
         */
        @Comment("Permitted Laguna Skills.") public List<String> allowedSkills = List.of("trnightmare:dark_blessing","trnightmare:earth_blessing","trnightmare:fire_blessing","trnightmare:gathering_spirits_blessing","trnightmare:judgement_blessing","trnightmare:lakes_blessing","trnightmare:light_blessing","trnightmare:sandplay_blessing","trnightmare:shedding_blood_blessing","trnightmare:time_blessing","trnightmare:water_blessing","trnightmare:wind_blessing","trnightmare:unarmed_combat_blessing","trnightmare:wind_reading","trnightmare:wind_evasion","trnightmare:sky_enjoyer","trnightmare:insensitivity","trnightmare:durability","trnightmare:food_lover");
        /**
         * Death God costs five times Sword Saint's 100,000, and Phoenix Next two and a half times
         * Phoenix's.
         */
        @Comment("EP obtainment cost for Laguna Sword Saint.") public double swordSaintEpAcquirement = 100000.0;
        @Comment("EP obtainment cost for Laguna Phoenix.") public double phoenixEpAcquirement = 100000.0;
        @Comment("EP obtainment cost for Laguna Death God ultimate.") public double deathGodEpAcquirement = 500000.0;
        @Comment("Learning cost for Laguna Death God.") public double deathGodLearningCost = 2000.0;
        @Comment("EP obtainment cost for Laguna Phoenix Next ultimate.") public double phoenixNextEpAcquirement = 250000.0;
        @Comment("Learning cost for Laguna Phoenix Next.") public double phoenixNextLearningCost = 2000.0;
    }

    public static class FreezingFlame extends ManasSubConfig {
        public double mpAcquirement = 90000.0;
        public int maxMastery = 1000;
        /**
         * Mastery doubles coating damage, 50 to 100.
         */
        public double coatingDamage = 50.0;
        public double coatingDamageMastered = 100.0;
        public double magiculeCostAfterWorld = 5000.0;
        /**
         * 0.0 makes White Flame free.
         */
        public double magiculeCostWhiteFlame = 0.0;
    }

    public static class SunWheel extends ManasSubConfig {
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 100000.0;
        @Comment("Max mastery.")
        public int maxMastery = 1000;
        /**
         * This is a whole-number percent. At the default, ignition both starts at 30 and is capped
         * at 30 until Hysterical Strength lifts the cap.
         */
        @Comment("Ignition Control starting percentage and the cap before mastery (Hysterical Strength lifts it to 100).")
        public int defaultIgnition = 30;
        /**
         * Red Sun's cost is per second, so 10 seconds of it spend 15,000. Red Moon's 8,000 is the
         * largest one-off cost.
         */
        @Comment("Magicule cost of Sun Circle / Fire Moon / Red Moon, and per second of Red Sun.")
        public double magiculeCostSunCircle = 2000.0;
        public double magiculeCostRedSun = 1500.0;
        public double magiculeCostFireMoon = 3000.0;
        public double magiculeCostRedMoon = 8000.0;
        @Comment("Damage at 100% ignition; scaled down by ignition with the listed floor.")
        public double sunCircleMaxDamage = 100.0;
        public double redSunMaxDamage = 200.0;
        public double fireMoonMaxDamage = 100.0;
        public double redMoonMaxDamage = 300.0;
        /**
         * 50 per second for 10 seconds is 500, whatever the ignition.
         */
        @Comment("Fire Moon flame wall damage per second, unaffected by ignition.")
        public double fireWallDamage = 50.0;
        /**
         * 3,600 ticks is 3 minutes.
         */
        @Comment("Burned Out duration in ticks after Red Moon.")
        public int burnedOutTicks = 3600;
        /**
         * At 0.75, a 40-damage hit deals 30 to nearby enemies.
         */
        @Comment("Share of the hit dealt to nearby enemies by Hand Sword.")
        public double handSwordSweepRatio = 0.75;
    }

    public static class BestiaLustitia extends ManasSubConfig {
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 100000.0;
        @Comment("Max mastery.")
        public int maxMastery = 1000;
        @Comment("The crit chance of Blazing Eye.")
        public double blazingEyeCritChance = 100.0;
        @Comment("The learning and mastery bonus of Encyclopedic Expertise.")
        public double learningBonus = 3.0D;
        public double masteryBonus = 3.0D;
        @Comment("The fire and heat damage bonus of Scarlet Seal.")
        public double scarletSealBonus = 10.0;
        @Comment("The analysis level and distance of Analytical Appraisal (normal / mastered).")
        public int appraisalLevel = 2;
        /**
         * Mastery adds half again to the distance, 20 to 30 blocks.
         */
        public int appraisalDistance = 20;
        public int appraisalDistanceMastered = 30;
        @Comment("EP threshold for Analytical Appraisal to show full stats (normal / mastered).")
        public double appraisalEpRatio = 5.0D;
        public double appraisalEpRatioMastered = 10.0D;
        /**
         * The three fireballs deal 25, 75 and 100, 200 together, at 1,000 magicules a shot, so all
         * three cost 3,000.
         */
        @Comment("The damage of each fireball of Seal of Approval.")
        public double sealDamage1 = 25.0D;
        public double sealDamage2 = 75.0D;
        public double sealDamage3 = 100.0D;
        @Comment("The Cost of each shot of Seal of Approval.")
        public double sealCost = 1000.0D;
        /**
         * Mastery cuts the cooldown from 10 to 3 seconds.
         */
        @Comment("The Cooldown of Seal of Approval in seconds (normal / mastered).")
        public int sealCooldown = 10;
        public int sealCooldownMastered = 3;
        @Comment("Learning points required for Signed Edict.")
        public double edictLearnPoints = 100.0D;
        /**
         * A 7.5-block radius spans 15 blocks.
         */
        @Comment("The radius of Signed Edict's heat storm.")
        public double edictRadius = 7.5D;
        @Comment("The damage of Signed Edict's heat storm (normal / mastered).")
        public double edictDamage = 50.0D;
        public double edictDamageMastered = 100.0D;
        /**
         * 10 seconds of the heat storm spend 50,000.
         */
        @Comment("The Cost of Signed Edict per second.")
        public double edictCostPerSecond = 5000.0D;
        @Comment("Learning points required for Done Deal.")
        public double dealLearnPoints = 100.0D;
        @Comment("The marking duration of Done Deal in seconds.")
        public int dealWindowSeconds = 10;
        @Comment("The black lightning damage of Done Deal.")
        public double dealDamage = 200.0D;
        /**
         * One Done Deal costs 10,000 and locks it for 30 seconds, three times the 10-second
         * marking window.
         */
        @Comment("The Cost and Cooldown of Done Deal (in seconds).")
        public double dealCost = 10000.0D;
        public int dealCooldown = 30;
    }
    public static class Elementalist extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost.") public double mpAcquirement = 60000.0;
        /**
         * Read as a fraction, 0.3 adds 30%, or 40% when mastered, so a 50-point elemental hit
         * becomes 65 or 70.
         */
        @Comment("Passive elemental damage boost while toggled (not mastered).") public double passiveBoost = 0.3;
        @Comment("Passive elemental damage boost while toggled (mastered).") public double passiveBoostMastered = 0.4;
        /**
         * Per stack, so three stacks give 60, or 120 when mastered.
         */
        @Comment("Connection boost per stack (not mastered).") public double connectionBoost = 20.0;
        @Comment("Connection boost per stack (mastered).") public double connectionBoostMastered = 40.0;
    }
    public static class LordOfMagewolves extends ManasSubConfig {
        @Comment("Magicule obtainment cost.") public double mpAcquirement = 55000.0;
        @Comment("Max mastery.") public int maxMastery = 1000;
    }
    public static class Dominator extends ManasSubConfig {
        @Comment("Magicule obtainment cost.") public double mpAcquirement = 90000.0;
        @Comment("Max mastery.") public int maxMastery = 1000;
    }
    public static class Endorse extends ManasSubConfig {
        @Comment("Magicule obtainment cost.") public double mpAcquirement = 90000.0;
        @Comment("Max mastery.") public int maxMastery = 1000;
        @Comment("Stockpile mode cooldown (Tensura seconds).") public int stockpileCooldownSeconds = 5;
    }
    public static class Imitator extends ManasSubConfig {
        @Comment("Magicule obtainment cost.") public double mpAcquirement = 75000.0;
        @Comment("Learn progress required before disguise is available.") public int learnRequired = 100;
        /**
         * At a ratio of 0.5, a user with 100,000 EP can disguise only as players with 50,000 EP or
         * less.
         */
        @Comment("Maximum target EP ratio allowed for player disguises (target EP must be <= user EP * ratio).") public double epGateRatio = 0.5;
        /**
         * At 0.3, a user with 100,000 EP is blocked from learning from targets above 130,000 EP.
         */
        @Comment("When learning via Mimicry pulses, block learning if the target's EP is greater than the user's EP by this fraction (e.g., 0.3 = 30% higher -> block).") public double mimicryEpMaxDifference = 0.3;
        @Comment("Allow Mimicry learning pulses to include Unique and Ultimate skills when true. Default false for balance.") public boolean mimicryAllowUniqueAndUltimate = false;
    }
    public static class Babylon extends ManasSubConfig {
        @Comment("Magicule obtainment cost.") public double mpAcquirement = 80000.0;
        @Comment("Max mastery.") public int maxMastery = 1000;
        @Comment("Weapons fired from the gates apply their own on-hit effects (item hit effects such as Spider Dagger's poison, and Tensura after-attack enchantments such as Dead End Rainbow) as if wielded. Set false to keep this an evolved-only perk.") public boolean weaponEffectsOnHit = true;
    }
    public static class ChangingStar extends ManasSubConfig {
        @Comment("Magicule obtainment cost.") public double mpAcquirement = 120000.0;
        @Comment("Max mastery.") public int maxMastery = 1000;
        /**
         * This cost is per tick. At 20 ticks per second, it comes to 10,000 magicules per second.
         */
        @Comment("Magicule cost per tick for Radiant Restoration when active.") public double radiantRestorationMagiculeCost = 500.0;
        @Comment("Magicule cost for Aura of Inspiration pulses.") public double auraOfInspirationMagiculeCost = 500.0;
        /**
         * The 10,000 activation cost equals one second of Radiant Restoration.
         */
        @Comment("Activation cost for Incandescent Augment.") public double incandescentActivationMagiculeCost = 10000.0;
        /**
         * Mastery adds half again to the damage bonus, 10 to 15, and to attack speed, 1.0 to 1.5.
         */
        @Comment("Base melee damage bonus from Incandescent Augment.") public double incandescentDamageBonus = 10.0;
        @Comment("Mastered melee damage bonus from Incandescent Augment.") public double incandescentDamageBonusMastered = 15.0;
        @Comment("Base attack speed bonus from Incandescent Augment.") public double incandescentAttackSpeedBonus = 1.0;
        @Comment("Mastered attack speed bonus from Incandescent Augment.") public double incandescentAttackSpeedBonusMastered = 1.5;
        @Comment("Base knockback bonus from Incandescent Augment.") public double incandescentKnockbackBonus = 0.3;
        @Comment("Mastered knockback bonus from Incandescent Augment.") public double incandescentKnockbackBonusMastered = 0.5;
        @Comment("Radius for Aura of Inspiration.") public double auraRadius = 12.0;
        /**
         * 200 ticks is 10 seconds.
         */
        @Comment("Duration in ticks for the inspiration aura effect.") public int inspirationDurationTicks = 200;
        /**
         * 0.5 halves, so a 40-point hit converts to 20.
         */
        @Comment("Flame of Longing half-damage conversion factor.") public double flameOfLongingConversion = 0.5;
    }
    public static class Divide extends ManasSubConfig {
        public double mpAcquirement = 150000.0;
        public int maxMastery = 1000;
        public int dragonClawCooldownSeconds = 1;
        public double dragonClawReachBonus = 7.0;
        public int dragonClawSlashWidth = 8;
    }
    public static class Cessation extends ManasSubConfig {
        public double mpAcquirement = 150000.0;
        public int maxMastery = 1000;
        /**
         * By the convention in Cadence's half-width comment, 4 gives an area 8 blocks wide.
         */
        public int freezeAllHalfWidth = 4;
        public int freezeAllCooldownSeconds = 30;
        /**
         * At 500 per second and a 10-second hold limit, one hold spends at most 5,000 magicules.
         */
        public double freezeAllMagiculePerSecond = 500.0;
        public int freezeAllMaxHoldSeconds = 10;
        public int iceWallHeight = 8;
        public int iceWallThickness = 3;
        /**
         * With half-sizes of 5 and 3, the outer shape extends 2 blocks past the interior on each
         * side.
         */
        public int snowCrystalHalfSize = 5;
        public int snowCrystalInteriorHalf = 3;
    }
    public static class Acceleration extends ManasSubConfig {
        public double mpAcquirement = 150000.0;
        /**
         * This is 3,000, whereas most skills here use 1,000.
         */
        public int maxMastery = 3000;
        /**
         * Mastery doubles each damage value: scorching flame 25 to 50, breath flame 25 to 50,
         * breath spirit 50 to 100.
         */
        public double scorchingFlameDamage = 25.0;
        public double scorchingFlameDamageMastered = 50.0;
        public float burningBreathFlameDamage = 25.0f;
        public float burningBreathFlameDamageMastered = 50.0f;
        public float burningBreathSpiritDamage = 50.0f;
        public float burningBreathSpiritDamageMastered = 100.0f;
        /**
         * A float of 105 blocks, far beyond Bloody Lava's 12-block radius.
         */
        public float burningBreathRange = 105.0f;
        public float bloodyLavaFlameDamage = 50.0f;
        public double bloodyLavaRadius = 12.0;
        /**
         * Mastery doubles the regen multiplier from 4 to 8.
         */
        public double superheatMpRegenMultiplier = 4.0;
        public double superheatMpRegenMultiplierMastered = 8.0;
        /**
         * With 100,000 normal max Magicule, 0.01 restores 1,000 per second, and the mastered 0.02
         * restores 2,000.
         */
        @Comment("Fraction of normal max Magicule restored per second while holding Superheating (0.01 = 1%).")
        public double superheatMpPerSecond = 0.01;
        @Comment("Fraction of normal max Magicule restored per second while holding Superheating once mastered.")
        public double superheatMpPerSecondMastered = 0.02;
    }

    public WitchesEnvy witchesEnvy = new WitchesEnvy();
    public TimeTraveler timeTraveler = new TimeTraveler();

    public static class TimeTraveler extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost.") public double epAcquirement = 65000.0;
        @Comment("Learning / mastery point cost.") public double learningCost = 1500.0;
        @Comment("Max mastery.") public int maxMastery = 1000;
        @Comment("Time Leap: cooldown between automatic saves (Tensura seconds).") public int timeLeapCooldownSeconds = 600;
        /**
         * With 200 max HP, a death rewind restores 20 HP.
         */
        @Comment("Time Leap: fraction of max HP restored on death rewind.") public double deathHealHpFraction = 0.10;
        @Comment("Reverse Fate: learn points required.") public double reverseFateLearnPoints = 500.0;
        /**
         * A 60-block radius spans 120 blocks.
         */
        @Comment("Reverse Fate: snapshot radius in blocks.") public double reverseFateRadius = 60.0;
        @Comment("Reverse Fate: cooldown after rewind (Tensura seconds).") public int reverseFateCooldownSeconds = 300;
    }

    public static class WitchesEnvy extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost.") public double epAcquirement = 120000.0;
        @Comment("Learning / mastery point cost.") public double learningCost = 1500.0;
        @Comment("Max mastery.") public int maxMastery = 1000;

        @Comment("Learning By Death: max bonus stacks (+1 learning & mastery gain each).") public int learningByDeathMaxStacks = 20;
        /**
         * 1,200 ticks is 60 seconds, so filling all 20 stacks takes at least 20 minutes.
         */
        @Comment("Learning By Death: cooldown between stack gains (ticks).") public int learningByDeathCooldownTicks = 1200;

        /**
         * Mastery doubles the curse cap, 5 to 10. At 1 stack each time the user is killed, the
         * unmastered cap fills after 5 deaths.
         */
        @Comment("Witch's Curse: max stacks without mastery.") public int curseMaxStacks = 5;
        @Comment("Witch's Curse: max stacks when mastered.") public int curseMaxStacksMastered = 10;
        @Comment("Witch's Curse: stacks added when the user is killed.") public int curseStacksPerKill = 1;
        /**
         * 6,000 ticks is 5 minutes.
         */
        @Comment("Witch's Curse: effect duration (ticks).") public int curseDurationTicks = 6000;
        /**
         * 0.1 is one chance in ten per hit.
         */
        @Comment("Witch's Curse: chance on hit when mastered.") public float curseOnHitChance = 0.1f;

        @Comment("Witch's Wrath: targeting range.") public double wrathRange = 12.0;
        /**
         * At 10 per stack, 5 stacks deal 50. Mastered at 25 per stack, 10 stacks deal 250.
         */
        @Comment("Witch's Wrath: corrosion + spiritual damage per stack.") public float wrathDamage = 10.0f;
        @Comment("Witch's Wrath: damage per stack when mastered.") public float wrathDamageMastered = 25.0f;

        /**
         * A 30-block radius spans 60 blocks.
         */
        @Comment("Deadly Ramble: radius in blocks.") public double rambleRadius = 30.0;
        /**
         * At 20% per second, others lose their full SHP in 5 seconds. At 15% per second, the user
         * loses theirs in about 6.7 seconds.
         */
        @Comment("Deadly Ramble: fraction of max SHP drained from others per second.") public double rambleOthersShpFraction = 0.20;
        @Comment("Deadly Ramble: fraction of max SHP drained from self per second.") public double rambleSelfShpFraction = 0.15;
    }

    public DealMaker dealMaker = new DealMaker();

    public static class DealMaker extends ManasSubConfig {
        @Comment("Magicule cost to acquire Deal Maker.")
        public double mpAcquirement = 50000.0;
        /**
         * 500 per activation with a 30-second cooldown, so two activations a minute spend 1,000.
         */
        @Comment("Magicule cost to activate.")
        public double magiculeCost = 500.0;
        @Comment("Cooldown in seconds after activation.")
        public int cooldown = 30;
        @Comment("Maximum number of active deals a player can have.")
        public int maxActiveDeals = 50;
        @Comment("Maximum distance in blocks for deal creation.")
        public int maxDealDistance = 100;
    }

    public Naming naming = new Naming();

    public static class Naming extends ManasSubConfig {
        /**
         * Each tier costs more than the one before it: 1,000, 5,000, 25,000, then 50,000.
         */
        @Comment("Magicule cost for 'subdue' tier naming.")
        public double subdueCost = 1000.0;
        @Comment("Magicule cost for 'evolve' tier naming.")
        public double evolveCost = 5000.0;
        @Comment("Magicule cost for 'endow' tier naming.")
        public double endowCost = 25000.0;
        @Comment("Magicule cost for 'custom' tier naming.")
        public double customCost = 50000.0;
        @Comment("Maximum length of a custom naming string.")
        public int maxNameLength = 64;
    }

    public DevilHost devilHost = new DevilHost();

    public static class DevilHost extends ManasSubConfig {
        @Comment("Magicule cost to acquire Devil Host.")
        public double mpAcquirement = 30000.0;
        /**
         * The 10-second cooldown is a sixth of the 1,200-tick hold needed to end a deal.
         */
        @Comment("Magicule cost to activate.")
        public double magiculeCost = 200.0;
        @Comment("Cooldown in seconds after activation.")
        public int cooldown = 10;
        /**
         * 1,200 ticks means a full minute of holding.
         */
        @Comment("Ticks required to hold the skill to end a deal (20 ticks = 1 second).")
        public int endDealHoldTicks = 1200;
    }

    public Plant plant = new Plant();

    public static class Plant extends ManasSubConfig {
        @Comment("Magicule acquirement cost of Plant.") public double mpAcquirement = 100000.0;

        @Comment("The Cost of Vine Trap.") public double vineTrapMagiculeCost = 5000.0;
        @Comment("The Cooldown of Vine Trap in seconds.") public int vineTrapCooldown = 40;
        @Comment("The range of Vine Trap in blocks.") public double vineTrapRange = 32.0;
        @Comment("The half-width of the area Vine Trap grows vines from.") public int vineTrapSearchRadius = 5;
        @Comment("The depth below the target Vine Trap looks for blocks.") public int vineTrapSearchDepth = 10;
        @Comment("The max amount of vines of Vine Trap.") public int vineTrapMaxVines = 5;
        @Comment("The root duration of Vine Trap in seconds.") public int vineTrapRootSeconds = 30;
        @Comment("The Poison Damage of Vine Trap.") public float vineTrapDamage = 50.0f;
        @Comment("The Lethal Poison duration of Vine Trap in seconds.") public int vineTrapPoisonSeconds = 30;

        @Comment("The Cost of Friendliness Pellets.") public double pelletMagiculeCost = 1500.0;
        /**
         * 1,500 magicules every 6 seconds comes to 15,000 for a minute of steady use.
         */
        @Comment("The Cooldown of Friendliness Pellets in seconds.") public int pelletCooldown = 6;
        @Comment("The range of Friendliness Pellets in blocks.") public double pelletRange = 48.0;
        /**
         * If all 12 pellets land at 10 poison damage each, a volley deals 120, more than Vine
         * Trap's 50.
         */
        @Comment("The amount of pellets of Friendliness Pellets.") public int pelletCount = 12;
        @Comment("The Poison Damage of each pellet.") public float pelletDamage = 10.0f;
        @Comment("The Lethal Poison duration of Friendliness Pellets in seconds.") public int pelletPoisonSeconds = 10;

        /**
         * Effect amplifiers count from 0, so 4 is level V.
         */
        @Comment("The level of Lethal Poison from Vine Trap and Friendliness Pellets.") public int lethalPoisonAmplifier = 4;

        /**
         * Soul Harvest spends up to 10,000 magicules on one soul skill.
         */
        @Comment("The max magicules Soul Harvest consumes to absorb a soul skill.") public double soulSkillMaxMagiculeCost = 10000.0;
        @Comment("The damage multiplier per soul collected.") public double soulDamageMultiplierPerSoul = 1.15;
        /**
         * Compounded once per soul, 1.15^7 is about 2.66, so this cap is reached at the seventh
         * soul and further souls add nothing.
         */
        @Comment("The max damage multiplier from souls.") public double soulDamageMultiplierCap = 2.66;
        @Comment("The damage taken reduction per soul collected.") public double soulDamageDivisorPerSoul = 1.1;
        /**
         * Compounded once per soul, 1/1.1^7 is about 0.513 and 1/1.1^8 about 0.467. This floor of
         * 0.51 first takes effect at the eighth soul.
         */
        @Comment("The least percent of damage taken from souls.") public double soulDamageTakenFloor = 0.51;
    }

   public Host Host = new Host();
   public static class Host extends ManasSubConfig {
        @Comment("Magicules needed to acquire Host.")
        public double mpAcquirement = 120000.0;
        @Comment("Mastery points needed to master Host.")
        public int maxMastery = 1000;

        @Comment("Players that can be linked.")
        public int linkLimit = 2;
        @Comment("Players that can be linked once mastered.")
        public int linkLimitMastered = 4;
        /**
         * An offer stays open for 60 seconds and can only be made within 8 blocks.
         */
        @Comment("Seconds an offered connection stays open.")
        public int offerSeconds = 60;
        @Comment("Range in blocks to offer a connection.")
        public double offerRange = 8.0;

        /**
         * With 4 mastered links all online, knowledge adds 8.
         */
        @Comment("Collective Knowledge: mastery and learning gain added for each linked player online.")
        public double knowledgePerMember = 2.0;

        /**
         * At 2 magicules per biomass, each online member at 50 biomass per second costs 100
         * magicules per second.
         */
        @Comment("Evolution: biomass gained each second for each linked player online.")
        public double biomassPerMember = 50.0;
        /**
         * Mastered, each online member gains 100 biomass a second, which at 2 magicules each costs
         * 200 magicules a second.
         */
        @Comment("Evolution: biomass gained each second for each linked player online, once mastered.")
        public double biomassPerMemberMastered = 100.0;
        @Comment("Evolution: magicules spent for each point of biomass.")
        public double magiculePerBiomass = 2.0;
        /**
         * With two members unmastered, gaining 100 biomass per second, the cap fills in 10,000
         * seconds.
         */
        @Comment("The most biomass that can be stored.")
        public double biomassCap = 1000000.0;

        @Comment("Synchronize: mastery and learning gain added to the synchronized player.")
        public double syncBoost = 2.0;
        /**
         * Mastery triples the boost, 2 to 6, and doubles the drain, 100 to 200.
         */
        @Comment("Synchronize: mastery and learning gain added once mastered.")
        public double syncBoostMastered = 6.0;
        @Comment("Synchronize: magicules drained from the synchronized player each second.")
        public double syncDrain = 100.0;
        @Comment("Synchronize: magicules drained each second once mastered.")
        public double syncDrainMastered = 200.0;
        @Comment("Synchronize: aura restored to the synchronized player each second once mastered.")
        public double syncAuraMastered = 100.0;

        /**
         * Each second, 500 magicules and 500 biomass become 125 EP for each of the two players.
         */
        @Comment("Conversion: magicules and biomass each drained per second.")
        public double conversionDrain = 500.0;
        /**
         * Mastered, 750 of each becomes 250 EP per player, a 3-to-1 rate against the unmastered
         * 4-to-1.
         */
        @Comment("Conversion: magicules and biomass each drained per second once mastered.")
        public double conversionDrainMastered = 750.0;
        @Comment("Conversion: EP each of the two players gains per second.")
        public double conversionGain = 125.0;
        @Comment("Conversion: EP each of the two players gains per second once mastered.")
        public double conversionGainMastered = 250.0;

        @Comment("Siphon: magicules drained from the selected player each second.")
        public double siphonDrain = 500.0;
        /**
         * At ratio 4, the 500 magicules drained each second yield 125 biomass. At the mastered
         * ratio of 2 they yield 250.
         */
        @Comment("Siphon: magicules spent for each point of biomass.")
        public double siphonRatio = 4.0;
        @Comment("Siphon: magicules spent for each point of biomass once mastered.")
        public double siphonRatioMastered = 2.0;

        /**
         * Unmastered, 50 biomass buys 20 health, 2.5 per point. Mastered, 100 buys 50, 2 per
         * point.
         */
        @Comment("Invigorate: health restored each second.")
        public float invigorateHeal = 20.0f;
        @Comment("Invigorate: health restored each second once mastered.")
        public float invigorateHealMastered = 50.0f;
        @Comment("Invigorate: biomass spent each second.")
        public double invigorateCost = 50.0;
        @Comment("Invigorate: biomass spent each second once mastered.")
        public double invigorateCostMastered = 100.0;

        /**
         * Because the share is rounded up, a stat of 7 lends 4.
         */
        @Comment("Symbiosis: share of your own stats lent to the player, rounded up.")
        public double symbiosisShare = 0.5;
        /**
         * A full 900-second Symbiosis spends 450,000 biomass, which fits within the 1,000,000 cap.
         */
        @Comment("Symbiosis: biomass spent each second.")
        public double symbiosisCost = 500.0;
        /**
         * 900 seconds is 15 minutes, and the 1,200-second cooldown is 20 minutes.
         */
        @Comment("Symbiosis: the longest it can last in seconds.")
        public int symbiosisSeconds = 900;
        @Comment("Symbiosis: cooldown in seconds.")
        public int symbiosisCooldownSeconds = 1200;
        @Comment("Symbiosis: whether the player is asked to agree each time, on top of accepting the connection.")
        public boolean symbiosisAsksEachTime = false;

        /**
         * The lock lasts 10 seconds after any damage taken.
         */
        @Comment("View, Synchronize and Symbiosis cannot be started within this many seconds of taking damage.")
        public int combatLockSeconds = 10;
    }

    /** Projection Sorcery: the projected weapons and their combat sessions. */
    public static class ProjectionSorcery extends ManasSubConfig {
        /**
         * Barrage and Speed Blitz each keep a normal and a mastered damage multiplier, all 1.0 by
         * default, so mastery changes neither until one is raised.
         */
        @Comment("Barrage cooldown seconds.")
        public int barrageCooldownSeconds = 10;
        @Comment("Barrage damage mult mastered.")
        public float barrageDamageMultMastered = 1.0F;
        @Comment("Barrage damage mult normal.")
        public float barrageDamageMultNormal = 1.0F;
        /**
         * 100 ticks is 5 seconds.
         */
        @Comment("Barrage duration ticks.")
        public int barrageDurationTicks = 100;
        @Comment("Barrage orbit loops.")
        public double barrageOrbitLoops = 1.0;
        @Comment("Barrage orbit radius.")
        public double barrageOrbitRadius = 8.0;
        @Comment("Barrage strikes.")
        public int barrageStrikes = 1;
        @Comment("Breaker cooldown seconds.")
        public int breakerCooldownSeconds = 10;
        @Comment("Breaker explosion max.")
        public float breakerExplosionMax = 1.0F;
        @Comment("Breaker explosion min.")
        public float breakerExplosionMin = 1.0F;
        @Comment("Breaker explosion speed scale.")
        public double breakerExplosionSpeedScale = 1.0;
        @Comment("Breaker knock xz.")
        public double breakerKnockXZ = 1.0;
        @Comment("Breaker knock y.")
        public double breakerKnockY = 1.0;
        @Comment("Breaker second hit damage.")
        public float breakerSecondHitDamage = 10.0F;
        @Comment("Breaker slap damage cap.")
        public float breakerSlapDamageCap = 10.0F;
        /**
         * If the fraction applies to the hit, a 20-damage hit slaps for 5, and a 60-damage hit
         * gives 15, which the cap cuts to 10.
         */
        @Comment("Breaker slap fraction.")
        public float breakerSlapFraction = 0.25F;
        @Comment("Breaker target range.")
        public double breakerTargetRange = 8.0;
        @Comment("Combat mode target range.")
        public double combatModeTargetRange = 8.0;
        @Comment("Ep acquirement.")
        public double epAcquirement = 90000.0;
        @Comment("Fail cooldown seconds.")
        public int failCooldownSeconds = 10;
        @Comment("Frame phase per tick.")
        public double framePhasePerTick = 1.0;
        @Comment("Frames upkeep interval ticks.")
        public int framesUpkeepIntervalTicks = 100;
        @Comment("Frames upkeep magicule cost.")
        public double framesUpkeepMagiculeCost = 1.0;
        /**
         * Whole-number chances: 10 by default, 30 with pain nullification and 20 with pain
         * resistance.
         */
        @Comment("Glass on receive chance base.")
        public int glassOnReceiveChanceBase = 10;
        @Comment("Glass on receive chance pain null.")
        public int glassOnReceiveChancePainNull = 30;
        @Comment("Glass on receive chance pain res.")
        public int glassOnReceiveChancePainRes = 20;
        @Comment("High speed threshold.")
        public double highSpeedThreshold = 1.0;
        @Comment("Learning cost.")
        public double learningCost = 300.0;
        @Comment("Magicule cost barrage.")
        public double magiculeCostBarrage = 1.0;
        @Comment("Magicule cost breaker.")
        public double magiculeCostBreaker = 1.0;
        @Comment("Magicule cost speed blitz.")
        public double magiculeCostSpeedBlitz = 1.0;
        @Comment("Max mastery.")
        public int maxMastery = 1000;
        @Comment("Melee pocket range.")
        public double meleePocketRange = 8.0;
        @Comment("On attack glass proc roll.")
        public int onAttackGlassProcRoll = 10;
        @Comment("Per target collision cooldown ticks.")
        public int perTargetCollisionCooldownTicks = 100;
        @Comment("Projection glass duration ticks.")
        public int projectionGlassDurationTicks = 100;
        @Comment("Projection glass duration ticks mastered.")
        public int projectionGlassDurationTicksMastered = 1;
        @Comment("Projection glass on receive duration ticks.")
        public int projectionGlassOnReceiveDurationTicks = 100;
        @Comment("Ram damage multiplier.")
        public double ramDamageMultiplier = 1.0;
        /**
         * 100 ticks is 5 seconds of sprinting.
         */
        @Comment("Ram min sprint ticks.")
        public int ramMinSprintTicks = 100;
        @Comment("Ram search inflate.")
        public double ramSearchInflate = 1.0;
        @Comment("Solar burst particle min speed.")
        public double solarBurstParticleMinSpeed = 1.0;
        @Comment("Solar burst particle roll.")
        public int solarBurstParticleRoll = 1;
        @Comment("Speed blitz approach blocks.")
        public int speedBlitzApproachBlocks = 3;
        @Comment("Speed blitz cooldown seconds.")
        public int speedBlitzCooldownSeconds = 10;
        @Comment("Speed blitz damage mult mastered.")
        public float speedBlitzDamageMultMastered = 1.0F;
        @Comment("Speed blitz damage mult normal.")
        public float speedBlitzDamageMultNormal = 1.0F;
        @Comment("Speed blitz duration ticks.")
        public int speedBlitzDurationTicks = 100;
        @Comment("Speed blitz finisher knock xz.")
        public double speedBlitzFinisherKnockXZ = 1.0;
        @Comment("Speed blitz finisher knock y.")
        public double speedBlitzFinisherKnockY = 1.0;
        @Comment("Speed blitz hits per pass.")
        public int speedBlitzHitsPerPass = 1;
        @Comment("Speed blitz passes.")
        public int speedBlitzPasses = 1;
        @Comment("Speed blitz strikes.")
        public int speedBlitzStrikes = 1;
        @Comment("Speed ramp max bonus.")
        public double speedRampMaxBonus = 1.0;
        @Comment("Sprint buildup ticks.")
        public int sprintBuildupTicks = 100;
        @Comment("Step height from sprint max.")
        public double stepHeightFromSprintMax = 1.0;
        @Comment("Step surge extra.")
        public double stepSurgeExtra = 1.0;
        @Comment("Step surge min.")
        public double stepSurgeMin = 1.0;
        @Comment("Toggled attack speed mult bonus.")
        public double toggledAttackSpeedMultBonus = 1.0;
        @Comment("Trail catchup ticks.")
        public int trailCatchupTicks = 100;
        @Comment("Trail chime speed clamp min.")
        public double trailChimeSpeedClampMin = 1.0;
        @Comment("Trail history stride max extra.")
        public int trailHistoryStrideMaxExtra = 3;
        @Comment("Trail history stride step.")
        public double trailHistoryStrideStep = 0.5;
        @Comment("Trail visible max speed mult.")
        public double trailVisibleMaxSpeedMult = 1.0;
        @Comment("Trail visible min speed mult.")
        public double trailVisibleMinSpeedMult = 1.0;
        @Comment("Water tread min horizontal speed sq.")
        public double waterTreadMinHorizontalSpeedSq = 1.0;
        @Comment("Water tread nudge factor.")
        public double waterTreadNudgeFactor = 1.0;
        @Comment("Water tread on ground epsilon.")
        public double waterTreadOnGroundEpsilon = 1.0;
        @Comment("Water tread surface band bottom.")
        public double waterTreadSurfaceBandBottom = 1.0;
        @Comment("Water tread surface band top.")
        public double waterTreadSurfaceBandTop = 1.0;
    }
}
