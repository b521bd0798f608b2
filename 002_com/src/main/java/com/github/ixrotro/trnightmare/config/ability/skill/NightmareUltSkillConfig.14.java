package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

public class NightmareUltSkillConfig extends SplitSkillConfig {

    /**
     * Inside this class, the simple name MoodMaker in an expression means this field, not the
     * nested type, because a variable obscures a type of the same name. The same holds for every
     * field below that shares its type's name.
     */
    public MoodMaker MoodMaker = new MoodMaker();

    public static class MoodMaker extends Default {

        @Comment("Magicule cost to acquire Mood Maker (evolution from Tuner).")
        public double mpAcquirement = 500_000;

        @Comment("Number of times Destiny Change must have been used to unlock evolution.")
        public int destinyChangeUsesRequired = 100;

        @Comment("Whether Mood Maker evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        /**
         * Returns the field declared just above, so the abstract accessor in Default reports the
         * value held in this config object.
         */
        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Cooldown in seconds for Destiny Alteration (manual revive).")
        public int destinyAlterationCooldown = 300;

        @Comment("Cooldown in seconds for Mood Booster active.")
        public int moodBoosterCooldown = 60;

        /**
         * Ticks, not seconds like the cooldown above. At 20 ticks per second, 600 ticks is 30
         * seconds.
         */
        @Comment("Duration in ticks for Mood Booster effect.")
        public int moodBoosterDuration = 600;

        @Comment("Max Mood Booster stacks.")
        public int moodBoosterMaxStacks = 5;

        /**
         * The three thresholds are named low, mid and high, and the defaults rise 0.3 < 0.49 <
         * 0.74. Keep that order when changing them so the names stay accurate.
         */
        @Comment("HP threshold ratio (0-1) for Unexpected Manipulation buffs.")
        public double unexpectedManipulationHpThreshold = 0.3;

        @Comment("Middle HP threshold ratio (0-1) for Unexpected Manipulation buffs.")
        public double unexpectedManipulationHpThresholdMid = 0.49;

        @Comment("High HP threshold ratio (0-1) for Unexpected Manipulation buffs.")
        public double unexpectedManipulationHpThresholdHigh = 0.74;

        @Comment("Damage buff amplifier from Unexpected Manipulation.")
        public int unexpectedManipulationDamageAmplifier = 3;

        @Comment("Speed buff amplifier from Unexpected Manipulation.")
        public int unexpectedManipulationSpeedAmplifier = 2;

        @Comment("Resistance buff amplifier from Unexpected Manipulation.")
        public int unexpectedManipulationResistanceAmplifier = 1;
    }

    public Beelzebub Beelzebub = new Beelzebub();

    public static class Beelzebub extends Default {

        @Comment("Magicule cost to acquire Beelzebub (evolution from Gourmet + Guardian).")
        public double mpAcquirement = 120000;

        @Comment("Total damage taken required for evolution.")
        public double damageTakenRequired = 100_000.0;

        @Comment("Subordinates required for evolution.")
        public int subordinateCountRequired = 25;

        @Comment("Whether Beelzebub evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override public double mpAcquirementCost() { return mpAcquirement; }

        /**
         * Per tick, so at 20 ticks per second the default 2.0 is 40 HP each second.
         */
        @Comment("Ultraspeed Regeneration HP per tick.")
        public double ultraspeedRegenHpPerTick = 2.0;

        @Comment("Ultraspeed Regeneration MP drain.")
        public double ultraspeedRegenMpDrain = 500.0;

        @Comment("Guardian damage redirection fraction (0-1).")
        public double guardianRedirectFraction = 0.5;

        @Comment("Predation mist radius in blocks.")
        public double predationRadius = 2.0;

        /**
         * 200 ticks is 10 seconds at 20 ticks per second.
         */
        @Comment("Predation mist duration in ticks.")
        public int predationDuration = 200;

        @Comment("Predation MP cost.")
        public double predationMpCost = 10_000;

        @Comment("Corrosion AoE radius in blocks.")
        public double corrosionRadius = 10.0;

        @Comment("Corrosion damage per tick.")
        public double corrosionDamagePerTick = 50.0;

        /**
         * Per tick, so the default 200 is 4,000 MP each second while active.
         */
        @Comment("Corrosion MP drain per tick.")
        public double corrosionMpDrain = 200.0;

        @Comment("Military Power (Food Chain) MP cost.")
        public double foodChainMpCost = 5000.0;

        @Comment("Stomach (Spatial Storage) MP cost.")
        public double stomachMpCost = 1000.0;

        @Comment("Chaos Control projectile MP cost.")
        public double chaosControlMpCost = 2000.0;

        @Comment("Chaos Control cooldown in seconds.")
        public int chaosControlCooldown = 5;

        @Comment("Food Chain Range.")
        public int foodChainRange = 5;
    }

    public YogSotohort YogSotohort = new YogSotohort();

    public static class YogSotohort extends Default {

        /**
         * Declared before the field it returns. That is fine, because the field is read when the
         * method is called, not when it is declared.
         */
        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule cost to acquire Yog-Sotohort (evolution from Yog-Sothoth).")
        public double mpAcquirement = 2_501_000.0;

        @Comment("EP requirement for Yog-Sotohort evolution.")
        public double epRequirement = 10_000_000.0;

        @Comment("Whether Yog-Sotohort evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        @Comment("Absolute Coating MP drain per tick.")
        public double absoluteCoatingMpDrain = 1000.0;

        @Comment("Usurping Robbery MP cost.")
        public double usurpingRobberyMpCost = 50_000.0;

        /**
         * 1800 seconds is 30 minutes. The mastered value below doubles it to one hour.
         */
        @Comment("How long a skill copied by Usurping Copy lasts, in seconds.")
        public int copyDurationSeconds = 1800;

        @Comment("How long a skill copied by Usurping Copy lasts once Yog-Sotohort is mastered, in seconds.")
        public int copyDurationMasteredSeconds = 3600;

        @Comment("Whether Usurping Copy can copy Ultimate skills of other god classes.")
        public boolean copyUltimateSkills = false;

        @Comment("Whether Usurping Takeover refuses bosses, true dragons and entities that cannot be mind controlled.")
        public boolean takeoverBlocksBosses = true;

        @Comment("Whether Usurping Takeover refuses entities permanently owned (named) by someone else.")
        public boolean takeoverBlocksNamedOwned = true;

        @Comment("Usurping Takeover MP cost.")
        public double usurpingTakeoverMpCost = 100_000.0;

        @Comment("Absolute Projectile MP cost.")
        public double absoluteProjectileMpCost = 25_000.0;

        @Comment("Absolute Imprison MP cost.")
        public double absoluteImprisonMpCost = 75_000.0;

        /**
         * 600 ticks is 30 seconds at 20 ticks per second.
         */
        @Comment("Absolute Imprison duration in ticks.")
        public int absoluteImprisonDuration = 600;

        @Comment("Courage mode cooldown in seconds.")
        public int courageCooldown = 5;

        @Comment("Justice mode cooldown in seconds.")
        public int justiceCooldown = 5;

        @Comment("Hope mode cooldown in seconds.")
        public int hopeCooldown = 5;
    }

    public Nyarlathotep Nyarlathotep = new Nyarlathotep();

    public static class Nyarlathotep extends Default {

        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 1_550_000;

        @Comment("Level of Analytical Appraisal.")
        public int appraisalLevel = 30;

        @Comment("Level of Analytical Appraisal when Mastered.")
        public int appraisalLevelMastered = 60;

        /**
         * These three chances and the projectile one below are written as 50.0 to 80.0. The
         * counterChance further down is written as 0.3 for 30%, so the two groups are not on the
         * same scale.
         */
        @Comment("Critical Attack chance.")
        public double critChance = 50.0;

        @Comment("Dodge ignoring chance.")
        public double dodgeChanceIgnore = 70.0;

        @Comment("Dodge chance.")
        public double dodgeChance = 80.0;

        @Comment("Projectile dodge chance.")
        public double dodgeChanceProjectile = 50.0;

        /**
         * Entries are namespaced block ids. The default List.of list cannot be modified and
         * rejects null entries, so code that adds ids must work on a copy.
         */
        @Comment("List of blocks highlighted by Pursuit of Surprise.")
        public List<String> surpriseBlocks = List.of("minecraft:tnt","minecraft:tnt_minecart","minecraft:end_crystal","minecraft:trapped_chest","minecraft:powdered_snow","minecraft:sculk_sensor");

        @Comment("List of blocks highlighted by Pursuit of Treasure.")
        public List<String> treasureBlocks = List.of("tensura:charybdis_core", "minecraft:chest","minecraft:barrel","minecraft:dragon_egg","minecraft:ancient_debris", "tensura:magic_ore");

        @Comment("Level of Luck from Probability Manipulation.")
        public int luckLevel = 10;

        @Comment("Damage Multiplier for critical hits.")
        public int critMultiplier = 5;

        @Comment("The level of Presence Sense when activated.")
        public double presenceSense = 5.0;

        @Comment("The bonus Presence Sense Radius when activated.")
        public double presenceRadius = 50.0;

        @Comment("Learning point boost")
        public int learningPoint = 30;

        @Comment("Mastery point gain")
        public int masteryPoint = 30;

        @Comment("damage buff for elements from Nyarlathotep.")
        public double damageMultiplier = 4.0;

        @Comment("EP threshold ratio for barrier shatter immunity.")
        public double barrierEPThreshold = 1.5;

        @Comment("Multi-Dimensional Barrier non-mastered")
        public double barrierNormal = 4.0;

        @Comment("Multi-Dimensional Barrier mastered")
        public double barrierMastered = 6.0;

        @Comment("Cooldown for summoning a parallel Existence.")
        public int cloneCooldown = 30;

        /**
         * A float, unlike the double chances in this class.
         */
        @Comment("Chance to counter attack (Default: 30%)")
        public float counterChance = 0.3f;

        @Comment("Whether Nyarlathotep evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        @Comment("Full investigations required for Nyarlathotep")
        public int nyarlaFulls = 30;

        @Comment("The Existence value required for Nyarlathotep.")
        public double nyarlaExistence = 30_000_000;
    }

    public HiveKing HiveKing = new HiveKing();

    public static class HiveKing extends Default {

        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 1_520_000;

        @Comment("Whether Hive King evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        @Comment("Raids required to obtain Hive King")
        public int hiveKingRaids = 10;

        @Comment("Named subordinates required to obtain Hive King")
        public int hiveKingNamed = 15;
    }

    public Izanagi Izanagi = new Izanagi();

    public static class Izanagi extends Default {

        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 1_520_000;

        @Comment("Whether Izanagi evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public Acnologia Acnologia = new Acnologia();

    public static class Acnologia extends Default {

        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("The Cost for the Ultimate Skill: Acnologia, Lord of Ancient Times.")
        public double mpAcquirement = 5_000_000;

        /**
         * This is a percent, not a fraction. The value 1.5 means 1.5% of the target's max MP per
         * bite, while the learn chances below use fractions such as 0.08 for 8%.
         */
        @Comment("Magic Devouring - MP drain per hit (1.5% of target max MP).")
        public double magicDevouringMpDrain = 1.5;

        @Comment("Magic Devouring - MP drain per hit when mastered (3% of target max MP).")
        public double magicDevouringMpDrainMastered = 3.0;

        /**
         * A 5-tick interval gives 4 bites a second. At the magicDevouringCost of 500 MP per bite,
         * that is 2,000 MP each second while held.
         */
        @Comment("Magic Devouring - Ticks between bites while held.")
        public int magicDevouringInterval = 5;

        @Comment("Magic Devouring - Reach of the maw in blocks.")
        public double magicDevouringRange = 7.0;

        @Comment("Magic Devouring - Chance per bite to devour one magic the target knows and you do not.")
        public double magicDevouringLearnChance = 0.08;

        @Comment("Magic Devouring - Chance per bite to devour a magic when mastered.")
        public double magicDevouringLearnChanceMastered = 0.16;

        @Comment("Magic Devouring - MP cost per bite.")
        public double magicDevouringCost = 500.0;

        @Comment("Giga Flare - Magic Damage per hit.")
        public double gigaFlareDamage = 300.0;

        @Comment("Giga Flare - Magic Damage per hit when mastered.")
        public double gigaFlareDamageMastered = 400.0;

        /**
         * A 10-tick interval gives 2 hits a second. At gigaFlareCost of 2,500 per hit, that is
         * 5,000 MP each second while held.
         */
        @Comment("Giga Flare - Ticks between hits while held.")
        public int gigaFlareInterval = 10;

        @Comment("Giga Flare - Length of the beam in blocks.")
        public double gigaFlareRange = 48.0;

        @Comment("Giga Flare - Radius of the beam in blocks.")
        public double gigaFlareRadius = 1.6;

        @Comment("Giga Flare - MP cost per hit.")
        public double gigaFlareCost = 2500.0;

        /**
         * Each star deals this amount twice, once as gravity and once as magic. With 8 stars, that
         * is up to 1,600 total per cast at the unmastered value.
         */
        @Comment("Eternal Flare - Gravity Damage and Magic Damage per star (each).")
        public double eternalFlareDamage = 100.0;

        @Comment("Eternal Flare - Gravity Damage and Magic Damage per star when mastered (each).")
        public double eternalFlareDamageMastered = 150.0;

        @Comment("Eternal Flare - Number of collapsing stars.")
        public int eternalFlareStars = 8;

        @Comment("Eternal Flare - Number of collapsing stars when mastered.")
        public int eternalFlareStarsMastered = 12;

        @Comment("Eternal Flare - Radius in which the stars seek enemies.")
        public double eternalFlareSeekRadius = 24.0;

        @Comment("Eternal Flare - Blast radius of each star.")
        public double eternalFlareBlastRadius = 2.5;

        @Comment("Eternal Flare - Cooldown in seconds.")
        public int eternalFlareCooldown = 15;

        @Comment("Eternal Flare - MP cost.")
        public double eternalFlareCost = 15000.0;

        @Comment("Light Plunge - Magic Damage.")
        public double lightPlungeDamage = 300.0;

        @Comment("Light Plunge - Length of the beam in blocks.")
        public double lightPlungeRange = 48.0;

        @Comment("Light Plunge - Cooldown in seconds.")
        public int lightPlungeCooldown = 4;

        @Comment("Light Plunge - MP cost.")
        public double lightPlungeCost = 3000.0;

        /**
         * 40 ticks is 2 seconds at 20 ticks per second.
         */
        @Comment("Light Plunge - Ticks during which a struck caster cannot release the magic it was casting.")
        public int lightPlungeSpellBreakTicks = 40;

        @Comment("Hegemony - Magic Damage aura.")
        public double hegemonyDamage = 100.0;

        @Comment("Hegemony - Radius of the aura in blocks.")
        public double hegemonyRadius = 12.0;

        /**
         * 20 ticks means one pulse per second. The 100-tick Fear below lasts 5 seconds, so it
         * outlasts the gap between pulses.
         */
        @Comment("Hegemony - Ticks between pulses while held.")
        public int hegemonyInterval = 20;

        @Comment("Hegemony - Duration in ticks of the Fear each pulse applies.")
        public int hegemonyFearDuration = 100;

        /**
         * This is an effect amplifier, so 4 is the fifth Fear level if the usual zero-based
         * amplifier convention applies.
         */
        @Comment("Hegemony - Highest Fear level (amplifier) the aura can stack to.")
        public int hegemonyMaxFear = 4;

        @Comment("Hegemony - MP cost per pulse.")
        public double hegemonyCost = 2000.0;

        @Comment("Dragon Body - Attack Damage increase.")
        public double dragonBodyAttackBonus = 10.0;

        @Comment("Dragon Body - Spiritual HP increase.")
        public double dragonBodySpiritualHpBonus = 3000.0;

        @Comment("Dragon Body - HP increase.")
        public double dragonBodyHpBonus = 1000.0;

        /**
         * These chances are fractions from 0 to 1. For example, 0.05 is 5% per chest.
         */
        @Comment("Chance per Tensura wizard tower chest of an Ancient Grimoire.")
        public double ancientGrimoireTowerChance = 0.05;

        @Comment("Chance per Ancient City chest of a Between Time Grimoire.")
        public double betweenTimeAncientCityChance = 0.03;

        @Comment("Chance of a Between Time Grimoire when a Warden dies.")
        public double betweenTimeWardenChance = 0.08;

        @Comment("Whether Acnologia evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Base for every ultimate skill entry in this file. Each subclass must supply the acquisition
     * cost and the evolution switch, typically by returning its own field.
     */
    public static abstract class Default extends NightmareUltSkillConfig.UltMastery {

        /**
         * Package-private, so only classes in this package can extend Default. The nested
         * subclasses reach it through their implicit constructors.
         */
        Default() {}

        public abstract double mpAcquirementCost();

        public abstract boolean enableUltimateEvolution();
    }
}
