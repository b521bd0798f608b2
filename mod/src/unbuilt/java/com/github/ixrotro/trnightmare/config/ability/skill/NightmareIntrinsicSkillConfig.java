/*
 * Holds default tuning values for a set of intrinsic skills as one configuration object: a root
 * class whose getFileName gives where it is stored, and one public field per skill that points to
 * a nested sub-configuration of plain public fields with starting values. Most fields carry a
 * @Comment that describes the value for whoever edits the config. The Hellblaze section builds
 * five mode tunes through private static factory methods, each setting only the fields its mode
 * needs. Some layouts are reused: two skills share the BurstTransformation type and five places
 * use ElementalReleaseTune, each with its own instance.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

/**
 * Extends ManasConfig, so it is the top-level object, with nested ManasSubConfig types grouping
 * per-skill values beneath it. Fields are public and mutable with their defaults as initializers,
 * and nothing here checks them, so a negative duration or a chance above 1 is kept exactly as
 * written.
 */
public class NightmareIntrinsicSkillConfig extends ManasConfig {

    /**
     * Returns a fixed slash-separated path with no extension, so every instance of this class
     * reports the same name.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_intrinsic";
    }

    /**
     * The two Hell Flare thresholds default to 100 learn points and 200 mastery points, so
     * learning completes before mastery at the defaults. The three cooldowns of 10, 1 and 2 ticks
     * are half a second, a twentieth and a tenth of a second at the standard 20 ticks per second.
     */
    public static class Hellblaze extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost to learn Hellblaze.")
        public double epAcquirement = 1000.0D;
        @Comment("Magicule cost per black-burn proc while toggled (on hit).")
        public double toggleOnHitMagiculeCost = 5.0D;
        @Comment("Black burn duration on hit (ticks).")
        public int blackBurnDurationTicks = 200;
        @Comment("Black burn amplifier when not mastered.")
        public int blackBurnLevel = 0;
        @Comment("Black burn amplifier when mastered.")
        public int blackBurnLevelMastered = 1;
        @Comment("Learn point threshold for Hell Flare mode.")
        public int hellFlareLearnThreshold = 100;
        @Comment("Mastery point threshold for Hell Flare.")
        public int hellFlareMasteryThreshold = 200;
        @Comment("Cooldown (ticks) while gaining learn points on Hell Flare.")
        public int hellFlareLearnCooldownTicks = 10;
        @Comment("Cooldown (ticks) between Hell Flare casts while building mastery.")
        public int hellFlareSpamCooldownTicks = 1;
        @Comment("Cooldown (ticks) for Limited Hell Flare.")
        public int limitedHellFlareCooldownTicks = 2;

        /**
         * Each mode field is filled by its own factory call when a Hellblaze is constructed, and
         * each factory calls new, so no two modes or instances share a NightmareSkillModeTune
         * object.
         */
        public NightmareSkillModeTune breath = hbBreath();
        public NightmareSkillModeTune ball = hbBall();
        public NightmareSkillModeTune hellFlareArea = hbHellFlareArea();
        public NightmareSkillModeTune limitedHellFlare = hbLimitedHellFlare();
        public NightmareSkillModeTune hellFlarePlasma = hbHellFlarePlasma();

        /**
         * Breath sets a cost of 50 and a damage pair of 10 unmastered and 20 mastered; scalar and
         * durationTicks keep whatever NightmareSkillModeTune initializes them to.
         */
        private static NightmareSkillModeTune hbBreath() {
            var t = new NightmareSkillModeTune();
            t.magiculeCost = 50.0D;
            t.damage = 10.0F;
            t.damageMastered = 20.0F;
            return t;
        }

        /**
         * Ball costs 100 and deals 50 with scalar 1.0; it sets no damageMastered or durationTicks,
         * so those keep their class defaults.
         */
        private static NightmareSkillModeTune hbBall() {
            var t = new NightmareSkillModeTune();
            t.magiculeCost = 100.0D;
            t.damage = 50.0F;
            t.scalar = 1.0F;
            return t;
        }

        /**
         * The area mode sets no magiculeCost, leaving the class default in place; it deals 750
         * over 60 ticks, which is three seconds at 20 ticks per second, with scalar 15.
         */
        private static NightmareSkillModeTune hbHellFlareArea() {
            var t = new NightmareSkillModeTune();
            t.damage = 750.0F;
            t.durationTicks = 60;
            t.scalar = 15.0F;
            return t;
        }

        /**
         * The limited variant has more than three times the area mode's damage (2500 against 750)
         * over the same 60 ticks, with scalar 2.5 instead of 15.
         */
        private static NightmareSkillModeTune hbLimitedHellFlare() {
            var t = new NightmareSkillModeTune();
            t.damage = 2500.0F;
            t.durationTicks = 60;
            t.scalar = 2.5F;
            return t;
        }

        /**
         * Plasma only sets the damage pair, 50 unmastered and 125 mastered, a step of 2.5 times;
         * cost, scalar and duration stay at class defaults.
         */
        private static NightmareSkillModeTune hbHellFlarePlasma() {
            var t = new NightmareSkillModeTune();
            t.damage = 50.0F;
            t.damageMastered = 125.0F;
            return t;
        }
    }

    /**
     * Mastery doubles the effect duration from 3600 to 7200 ticks (three to six minutes at 20
     * ticks per second) and raises the apply cooldown from 780 to 960 ticks. The 600-tick
     * early-removal cooldown has no mastered counterpart.
     */
    public static class GiantDance extends ManasSubConfig {
        @Comment("Magicule cost to transform.")
        public double magiculeCost = 5000.0D;
        @Comment("Giant Dance effect duration (ticks) when not mastered.")
        public int effectDurationTicks = 3600;
        @Comment("Giant Dance effect duration (ticks) when mastered.")
        public int effectDurationMasteredTicks = 7200;
        @Comment("Cooldown (ticks) after removing the transformation early.")
        public int removeEarlyCooldownTicks = 600;
        @Comment("Cooldown (ticks) after applying transformation.")
        public int applyCooldownTicks = 780;
        @Comment("Cooldown (ticks) after applying transformation when mastered.")
        public int applyCooldownMasteredTicks = 960;
        @Comment("Mob effect amplifier for Giant Dance (usually 0).")
        public int effectLevel = 0;
    }

    public static class HeavyMetal extends ManasSubConfig {
        @Comment("Magicule cost to transform.")
        public double magiculeCost = 5000.0D;
        @Comment("Heavy Metal effect duration (ticks) when not mastered.")
        public int effectDurationTicks = 3600;
        @Comment("Heavy Metal effect duration (ticks) when mastered.")
        public int effectDurationMasteredTicks = 7200;
        @Comment("Cooldown (ticks) after removing the transformation early.")
        public int removeEarlyCooldownTicks = 600;
        @Comment("Cooldown (ticks) after applying transformation.")
        public int applyCooldownTicks = 780;
        @Comment("Cooldown (ticks) after applying transformation when mastered.")
        public int applyCooldownMasteredTicks = 960;
        @Comment("Heavy Metal mob effect amplifier.")
        public int effectLevel = 0;
        @Comment("Resistance amplifier when not mastered (0 = I).")
        public int resistanceLevelNormal = 0;
        @Comment("Resistance amplifier when mastered.")
        public int resistanceLevelMastered = 2;
    }

    /**
     * Used by both AssaultMode and Apotheosis, which each get their own instance with these same
     * defaults, so editing one skill's values leaves the other's unchanged.
     */
    public static class BurstTransformation extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 20000.0D;
        @Comment("Cooldown (ticks) after activating burst.")
        public int applyCooldownTicks = 1200;
        @Comment("Effect duration (ticks) when not mastered.")
        public int effectDurationTicks = 3600;
        @Comment("Effect duration (ticks) when mastered.")
        public int effectDurationMasteredTicks = 7200;
        @Comment("Mob effect amplifier for burst state.")
        public int effectAmplifier = 1;
        /**
         * At one grant every 6 ticks, a full unmastered 3600-tick effect yields 600 grants and a
         * mastered 7200-tick effect yields 1200.
         */
        @Comment("Grant mastery every N ticks while active.")
        public int masteryPointEveryTicks = 6;
    }

    /**
     * Holds the damage bonus and equipment-wear settings for the release skills; the flat
     * battlewill bonus doubles from 200 to 400 when mastered, while the 12x element multiplier has
     * no mastered variant.
     */
    public static class ElementalReleaseTune extends ManasSubConfig {
        @Comment("Multiplier on matching elemental damage while released.")
        public float elementDamageMultiplier = 12.0F;
        @Comment("Flat bonus when battlewill + released (not mastered).")
        public float battlewillFlatBonus = 200.0F;
        @Comment("Flat bonus when battlewill + released (mastered).")
        public float battlewillFlatBonusMastered = 400.0F;
        /**
         * Following the formula these field comments give, a damage of 60 gives 60 / 6 = 10, times
         * 4 is 40, and times 2 when mastered is 80; a damage of 3 gives 0.5, lifted to 1 by the
         * max, so 4.
         */
        @Comment("Durability break uses max(1, damage / this).")
        public float durabilityFromDamageDivisor = 6.0F;
        @Comment("Multiplier after divisor for durability loss.")
        public int durabilityBreakBaseMultiplier = 4;
        @Comment("Extra durability multiplier when mastered (multiplicative).")
        public int durabilityMasterMultiplier = 2;
        @Comment("Skip durability break if stack custom EP is at least this.")
        public double itemEpBypassThreshold = 1_000_000.0D;
    }

    /**
     * Two strengthen paths are tuned here: the toggled drain path at amplifier 4 for 240 ticks,
     * and the press path at amplifier 4 for 1200 ticks, or amplifier 8 for 2400 ticks when
     * mastered.
     */
    public static class DemonicPower extends ManasSubConfig {
        @Comment("Learning / obtainment cost.")
        public double epAcquirement = 30.0D;
        @Comment("Minimum EP to meet requirement.")
        public double meetEpThreshold = 20_000.0D;
        @Comment("Magicule cost per tick / toggle use.")
        public double magiculeCost = 30.0D;
        @Comment("Strengthen duration (ticks) while toggled drain path.")
        public int strengthenTickDuration = 240;
        @Comment("Strengthen amplifier while toggled.")
        public int strengthenTickAmplifier = 4;
        @Comment("Strengthen duration (ticks) on press when not mastered.")
        public int pressDurationNormal = 1200;
        @Comment("Strengthen duration (ticks) on press when mastered.")
        public int pressDurationMastered = 2400;
        @Comment("Strengthen amplifier on press when not mastered.")
        public int pressAmplifierNormal = 4;
        @Comment("Strengthen amplifier on press when mastered.")
        public int pressAmplifierMastered = 8;
        /**
         * With the default of 4 the limit equals both the toggled and the unmastered press
         * amplifier, so by the rule stated those fall under it, while the mastered press amplifier
         * of 8 is above it.
         */
        @Comment("Strip strengthen on toggle off if amplifier at most this.")
        public int toggleOffStripMaxAmplifier = 4;
    }

    /**
     * The mastered amount is fifty times the unmastered one (500,000,000 against 10,000,000), with
     * one 1800-tick cooldown, 90 seconds, for both.
     */
    public static class MagicRegeneration extends ManasSubConfig {
        @Comment("Learning cost.")
        public double epAcquirement = 30.0D;
        @Comment("Minimum EP for requirement.")
        public double meetEpThreshold = 20_000.0D;
        @Comment("Magicule restored when not mastered.")
        public double regenAmount = 10_000_000.0D;
        @Comment("Magicule restored when mastered.")
        public double regenAmountMastered = 500_000_000.0D;
        @Comment("Cooldown (ticks) after use.")
        public int cooldownTicks = 1800;
    }

    /**
     * Almost every value comes as an unmastered and a mastered pair; the two costs and the last
     * two analysis settings have no such split.
     */
    public static class MagicalEye extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 20_000.0D;
        @Comment("Learning cost.")
        public double learningCost = 1000.0D;
        @Comment("Dodge chance when not mastered (0–1).")
        public float dodgeChanceNormal = 0.5F;
        @Comment("Dodge chance when mastered.")
        public float dodgeChanceMastered = 0.7F;
        /**
         * Because the value is the fraction kept, a 100-damage hit becomes 70 unmastered and 50
         * mastered, so a lower number means more protection.
         */
        @Comment("Incoming damage multiplier when not mastered (retain this fraction).")
        public float takenDamageMultiplierNormal = 0.7F;
        @Comment("Incoming damage multiplier when mastered.")
        public float takenDamageMultiplierMastered = 0.5F;
        @Comment("Critical chance attribute bonus when not mastered.")
        public int criticalChanceBonusNormal = 33;
        @Comment("Critical chance attribute bonus when mastered.")
        public int criticalChanceBonusMastered = 50;
        @Comment("Future Vision duration (ticks) when not mastered.")
        public int futureVisionDurationNormal = 200;
        @Comment("Future Vision duration (ticks) when mastered.")
        public int futureVisionDurationMastered = 400;
        @Comment("Analysis level when not mastered.")
        public int analysisLevelNormal = 1;
        @Comment("Analysis level when mastered.")
        public int analysisLevelMastered = 2;
        @Comment("Analysis distance when not mastered.")
        public int analysisDistanceNormal = 5;
        @Comment("Analysis distance when mastered.")
        public int analysisDistanceMastered = 10;
        @Comment("Mastery tick interval while analyzing.")
        public int masteryTickInterval = 6;
        /**
         * Held as a double while the analysis distances are ints; its default of 5.0 equals the
         * unmastered analysis distance.
         */
        @Comment("Minimum analysis distance for canTick check.")
        public double canTickMinAnalysisDistance = 5.0D;
    }

    /**
     * The cost factors are magicule per HP by their wording, so healing 10 HP on a shift target
     * costs 600 unmastered and 200 mastered, and on self 800 and 400. Max mastery here is 1000.
     */
    public static class SpiritTreeBlessing extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 50.0D;
        @Comment("Learning cost.")
        public double learningCost = 50.0D;
        @Comment("Max mastery.")
        public int maxMastery = 1000;
        @Comment("Damage multiplier for fairy-boosted elemental hits.")
        public float fairyElementDamageMultiplier = 6.0F;
        @Comment("Per-tick magicule regen uses maxMagicule * this (added each tick while toggled).")
        public double toggleMagiculeRegenFactor = 2800.0D;
        @Comment("Ally heal radius for shift-heal.")
        public double allyHealRadius = 10.0D;
        @Comment("HP heal cost factor (magicule per HP) shift target when not mastered.")
        public int healCostPerHpShiftNormal = 60;
        @Comment("HP heal cost factor when mastered (shift target).")
        public int healCostPerHpShiftMastered = 20;
        @Comment("SHP heal cost divisor (magicule per SHP) when mastered shift.")
        public double shpHealCostDivisorShift = 30.0D;
        @Comment("HP heal cost factor self/target cleanse when not mastered.")
        public int healCostPerHpSelfNormal = 80;
        @Comment("HP heal cost factor self when mastered.")
        public int healCostPerHpSelfMastered = 40;
        @Comment("SHP heal cost divisor self when mastered.")
        public double shpHealCostDivisorSelf = 10.0D;
        @Comment("Targeting range shift heal.")
        public float shiftHealRange = 5.0F;
        @Comment("Targeting range self cleanse.")
        public float selfCleanseTargetRange = 3.0F;
        /**
         * Pollen cooldowns are very short, 5 ticks unmastered and 3 mastered, a quarter and about
         * a seventh of a second.
         */
        @Comment("Cooldown (ticks) after pollen mode when not mastered.")
        public int pollenCooldownNormal = 5;
        @Comment("Cooldown (ticks) after pollen mode when mastered.")
        public int pollenCooldownMastered = 3;
    }

    /**
     * Max mastery of 5000 is five times SpiritTreeBlessing's 1000. The black burn amplifiers sit
     * one step above Hellblaze's (1 and 2 against 0 and 1) with the same 200-tick duration.
     */
    public static class BlackFlameThunder extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 500.0D;
        @Comment("Learning cost.")
        public double learningCost = 500.0D;
        @Comment("Max mastery.")
        public int maxMastery = 5000;
        @Comment("Physical hit damage multiplier while toggled (non-fire).")
        public float physicalHitMultiplier = 1.5F;
        @Comment("Fire ticks applied on physical proc.")
        public int igniteTicks = 60;
        @Comment("Multiplier for fire/lightning/light while flame+thunder.")
        public float elementalBoostMultiplier = 10.0F;
        @Comment("Magicule cost per on-touch proc.")
        public double touchOnHitMagiculeCost = 5.0D;
        @Comment("Black burn duration (ticks).")
        public int blackBurnDurationTicks = 200;
        @Comment("Black burn amplifier when not mastered.")
        public int blackBurnLevelNormal = 1;
        @Comment("Black burn amplifier when mastered.")
        public int blackBurnLevelMastered = 2;
    }

    /**
     * Has no cost fields; mastery doubles both armor, 50 to 100, and toughness, 8 to 16.
     */
    public static class SteelDragonArmor extends ManasSubConfig {
        @Comment("Armor bonus when not mastered.")
        public int armorNormal = 50;
        @Comment("Armor bonus when mastered.")
        public int armorMastered = 100;
        @Comment("Toughness when not mastered.")
        public float toughnessNormal = 8.0F;
        @Comment("Toughness when mastered.")
        public float toughnessMastered = 16.0F;
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 10;
    }

    /**
     * Mastery doubles armor, 40 to 80, but multiplies toughness and the attack bonus by ten, 50 to
     * 500 and 30 to 300. The cost is held in epAcquirement although its comment calls it a
     * learning cost.
     */
    public static class HellblazeDragonArmor extends ManasSubConfig {
        @Comment("Learning cost.")
        public double epAcquirement = 25_000.0D;
        @Comment("Armor when not mastered.")
        public int armorNormal = 40;
        @Comment("Armor when mastered.")
        public int armorMastered = 80;
        @Comment("Toughness when not mastered.")
        public float toughnessNormal = 50.0F;
        @Comment("Toughness when mastered.")
        public float toughnessMastered = 500.0F;
        @Comment("Attack damage bonus when not mastered.")
        public double attackBonusNormal = 30.0D;
        @Comment("Attack damage bonus when mastered.")
        public double attackBonusMastered = 300.0D;
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 10;
    }

    /**
     * Same learning and magicule cost of 30 as CNPCLock below, but with a 10,000 EP threshold
     * where that one uses 1e15.
     */
    public static class LockSkill extends ManasSubConfig {
        @Comment("Learning cost.")
        public double epAcquirement = 30.0D;
        @Comment("Minimum EP with plunder gamerule.")
        public double meetEpThreshold = 10_000.0D;
        @Comment("Magicule cost.")
        public double magiculeCost = 30.0D;
    }

    /**
     * Holds no costs, only a 20-tick check interval and a 5-tick, amplifier-1 concealment applied
     * per refresh.
     */
    public static class HiddenVoid extends ManasSubConfig {
        @Comment("Held tick interval for magicule check.")
        public int heldMagiculeCheckInterval = 20;
        @Comment("Presence concealment duration (ticks) per refresh.")
        public int concealmentDurationTicks = 5;
        @Comment("Concealment amplifier.")
        public int concealmentAmplifier = 1;
    }

    /**
     * The stated scaling tops out at 500 extra damage, measured against a reference of 5,000,000
     * EP.
     */
    public static class ChaosStrikes extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 5_000.0D;
        @Comment("Max extra damage from EP scaling.")
        public double maxScaledDamage = 500.0D;
        @Comment("Target EP reference for scaling.")
        public double scalingReferenceEp = 5_000_000.0D;
        @Comment("Hits per toggle cycle.")
        public int hitsPerCycle = 3;
        /**
         * By these three comments the spend is base magicule divided by 100, held between 5000 and
         * 1,000,000: a base of 2,000,000 gives 20,000, a base of 100,000 gives 1000 raised to the
         * 5000 floor, and any base above 100,000,000 is held at 1,000,000.
         */
        @Comment("Minimum magicule spent per proc.")
        public double procMagiculeMin = 5000.0D;
        @Comment("Magicule cost divisor from base magicule.")
        public double procMagiculeFromBaseDivisor = 100.0D;
        @Comment("Maximum magicule spent per proc.")
        public double procMagiculeMax = 1_000_000.0D;
    }

    /**
     * The blockade lasts 1200 ticks, a minute at 20 ticks per second, far longer than the 60-tick,
     * three-second cooldown; the radius is 20 blocks.
     */
    public static class AnchorWave extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double castMagiculeCost = 50_000.0D;
        @Comment("Effect radius (blocks).")
        public double radius = 20.0D;
        @Comment("Spatial blockade duration (ticks) on entities.")
        public int blockadeDurationTicks = 1200;
        @Comment("Cooldown (ticks) after cast.")
        public int cooldownTicks = 60;
    }

    /**
     * Nests a full ElementalReleaseTune under equipmentBreak, with the same defaults as the root
     * release entries, so its bonus and durability values are edited there. Mastery halves the
     * aura drain, 1.0 to 0.5, and raises armor from aura from 0.01 to 0.015.
     */
    public static class DarkChiRelease extends ManasSubConfig {
        public ElementalReleaseTune equipmentBreak = new ElementalReleaseTune();
        @Comment("Armor from aura multiplier when not mastered.")
        public double armorFromAuraMultiplierNormal = 0.01D;
        @Comment("Armor from aura multiplier when mastered.")
        public double armorFromAuraMultiplierMastered = 0.015D;
        @Comment("Aura drain per tick when mastered.")
        public double auraDrainMastered = 0.5D;
        @Comment("Aura drain per tick when not mastered.")
        public double auraDrainNormal = 1.0D;
        @Comment("Targeting range for soul strike.")
        public float soulStrikeRange = 8.0F;
        @Comment("Execute when target EP below this fraction of max.")
        public double executeEpFraction = 0.3D;
        /**
         * The fraction is above 1, so a target with 20 max health takes 24. The execute rule above
         * applies below 0.3 of max EP, for example under 300 EP out of 1000.
         */
        @Comment("Non-execute damage as fraction of target max health.")
        public float pierceDamageHealthFraction = 1.2F;
        @Comment("Cooldown (ticks) when not mastered.")
        public int cooldownTicksNormal = 300;
        @Comment("Cooldown (ticks) when mastered.")
        public int cooldownTicksMastered = 200;
    }

    /**
     * Mastery doubles both aura fractions and halves the drain: with 1000 aura, the attack bonus
     * goes from 10 to 20 and the on-damage heal from 20 to 40, while drain drops from 2 to 1 per
     * tick.
     */
    public static class CalamityChiRelease extends ManasSubConfig {
        @Comment("Attack bonus from aura fraction when not mastered.")
        public double attackFromAuraFractionNormal = 0.01D;
        @Comment("Attack bonus from aura fraction when mastered.")
        public double attackFromAuraFractionMastered = 0.02D;
        @Comment("Aura drain per tick when not mastered.")
        public double auraDrainNormal = 2.0D;
        @Comment("Aura drain per tick when mastered.")
        public double auraDrainMastered = 1.0D;
        @Comment("Heal on damage dealt: aura * this when not mastered.")
        public double onDamageHealAuraFractionNormal = 0.02D;
        @Comment("Heal on damage dealt when mastered.")
        public double onDamageHealAuraFractionMastered = 0.04D;
        @Comment("Mastery tick interval.")
        public int masteryTickInterval = 6;
    }

    /**
     * Per these comments, with 1000 aura the passive fraction gives 10, doubled to 20 when
     * mastered if masterDoublesPassiveRegen stays true; a press heals 20 SHP and 10 HP unmastered,
     * 30 and 20 mastered, with the cooldown halving from 80 to 40.
     */
    public static class SaintChiExtras extends ManasSubConfig {
        @Comment("Flat aura added per tick (scaled by mastered 2x on regen line).")
        public double auraTickBase = 5.0D;
        @Comment("Multiplier on aura for passive regen component.")
        public double auraPassiveRegenFraction = 0.01D;
        @Comment("Master doubles passive regen.")
        public boolean masterDoublesPassiveRegen = true;
        @Comment("SHP heal from aura fraction press when not mastered.")
        public double pressShpFromAuraNormal = 0.02D;
        @Comment("SHP heal from aura fraction when mastered.")
        public double pressShpFromAuraMastered = 0.03D;
        @Comment("HP heal from aura fraction when not mastered.")
        public double pressHpFromAuraNormal = 0.01D;
        @Comment("HP heal from aura fraction when mastered.")
        public double pressHpFromAuraMastered = 0.02D;
        @Comment("Ally radius for press heal.")
        public double pressAllyRadius = 10.0D;
        @Comment("Cooldown ticks when not mastered.")
        public int pressCooldownNormal = 80;
        @Comment("Cooldown ticks when mastered.")
        public int pressCooldownMastered = 40;
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 6;
    }

    /**
     * At defaults, one 20-tick channel interval holds two particle bursts of 8, and a mastery
     * point every 100 ticks comes once per five channel ticks.
     */
    public static class DreamManipulation extends ManasSubConfig {
        @Comment("Magicule cost while channeling.")
        public double magiculeCost = 5000.0D;
        @Comment("Particle burst every N held ticks (server).")
        public int particleIntervalTicks = 10;
        @Comment("Particles per burst.")
        public int particleCount = 8;
        @Comment("Mastery point every N held ticks (after first tick).")
        public int masteryIntervalTicks = 100;
        @Comment("Heal / MP-AP regen / drowsiness stack tick interval.")
        public int channelTickInterval = 20;
        @Comment("Flat HP heal each channel tick.")
        public float hpHealFlat = 10.0F;
        /**
         * When mastered, a target with 200 max health heals the 10 flat plus 1% of 200, which is
         * 12 HP per channel tick; the SHP fields below follow the same pattern.
         */
        @Comment("Extra HP heal as fraction of max health when mastered (each channel tick).")
        public float hpHealMaxHealthFractionMastered = 0.01F;
        @Comment("Flat SHP heal each channel tick.")
        public float shpHealFlat = 10.0F;
        @Comment("Extra SHP heal as fraction of max SHP when mastered (each channel tick).")
        public float shpHealMaxFractionMastered = 0.01F;
        @Comment("Regen rate passed to mpRegen / apRegen helpers.")
        public float mpApRegenRate = 20.0F;
        @Comment("Drowsiness application radius when not mastered.")
        public float debuffRadiusNormal = 5.0F;
        @Comment("Drowsiness application radius when mastered.")
        public float debuffRadiusMastered = 10.0F;
        @Comment("Initial drowsiness duration (ticks) when not mastered.")
        public int drowsinessDurationTicksNormal = 200;
        @Comment("Initial drowsiness duration (ticks) when mastered.")
        public int drowsinessDurationTicksMastered = 400;
        /**
         * At defaults this equals channelTickInterval, so each extension adds the same 20 ticks
         * that pass between two channel ticks.
         */
        @Comment("Ticks added to existing drowsiness each channel tick.")
        public int drowsinessExtendTicks = 20;
    }

    /**
     * The 1e15 threshold is one quadrillion EP, far above the 10,000 that LockSkill uses for the
     * same gamerule.
     */
    public static class CNPCLock extends ManasSubConfig {
        @Comment("Learning cost.")
        public double learningCost = 30.0D;
        @Comment("Magicule cost.")
        public double magiculeCost = 30.0D;
        @Comment("Minimum EP when plunder gamerule is on.")
        public double meetEpThreshold = 1e15D;
    }

    /**
     * List.of builds an unmodifiable list of eleven namespaced ids, so the list cannot be changed
     * in place, only replaced by assigning a new list.
     */
    public static class GoddessIncarnation extends ManasSubConfig {
        @Comment("Unique skills allowed when goddess plunder gamerule is on.")
        public List<String> goddessAllowedUniqueSkills = List.of(
                "tensura:spearhead", "tensura:usurper", "tensura:bewilder", "tensura:severer",
                "tensura:traveler", "tensura:thrower", "tensura:healer", "tensura:observer",
                "tensura:degenerate", "tensura:berserker", "tensura:survivor"
        );
    }

    /**
     * Builds a GoddessIncarnation only to take its default list; the root has no
     * GoddessIncarnation field, so this top-level field is where the list sits on the root object.
     */
    public List<String> goddessAllowedUniqueSkills = new GoddessIncarnation().goddessAllowedUniqueSkills;

    /**
     * Most field names match their type names; inside this class such a name in an expression
     * refers to the field, while new Hellblaze() still names the nested type.
     */
    public Hellblaze Hellblaze = new Hellblaze();
    public GiantDance GiantDance = new GiantDance();
    public HeavyMetal HeavyMetal = new HeavyMetal();
    public BurstTransformation AssaultMode = new BurstTransformation();
    public BurstTransformation Apotheosis = new BurstTransformation();
    /**
     * The four release skills share ElementalReleaseTune's defaults, each through its own
     * instance, so tuning one leaves the other three as they are.
     */
    public ElementalReleaseTune DarkMagicRelease = new ElementalReleaseTune();
    public ElementalReleaseTune HolyMagicRelease = new ElementalReleaseTune();
    public ElementalReleaseTune SteelKiRelease = new ElementalReleaseTune();
    public ElementalReleaseTune SaintChiRelease = new ElementalReleaseTune();
    public DemonicPower DemonicPower = new DemonicPower();
    public MagicRegeneration MagicRegeneration = new MagicRegeneration();
    public MagicalEye MagicalEye = new MagicalEye();
    public SpiritTreeBlessing SpiritTreeBlessing = new SpiritTreeBlessing();
    public BlackFlameThunder BlackFlameThunder = new BlackFlameThunder();
    public SteelDragonArmor SteelDragonArmor = new SteelDragonArmor();
    public HellblazeDragonArmor HellblazeDragonArmor = new HellblazeDragonArmor();
    public LockSkill LockSkill = new LockSkill();
    public HiddenVoid HiddenVoid = new HiddenVoid();
    public ChaosStrikes ChaosStrikes = new ChaosStrikes();
    public AnchorWave AnchorWave = new AnchorWave();
    public DarkChiRelease DarkChiRelease = new DarkChiRelease();
    public CalamityChiRelease CalamityChiRelease = new CalamityChiRelease();
    public SaintChiExtras SaintChiExtras = new SaintChiExtras();
    public DreamManipulation DreamManipulation = new DreamManipulation();
    public CNPCLock CNPCLock = new CNPCLock();
}
