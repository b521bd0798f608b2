/*
 * Holds the tunable defaults for a group of extra skills and for the Leader and Nation systems, as
 * one ManasConfig whose top-level fields are ManasSubConfig sections built along with the outer
 * object. getFileName names the whole set, and each section is a plain holder of public, mutable
 * fields described by @Comment text. No method here reads, checks or clamps a value, so ranges,
 * units and caps live only in those descriptions and in whatever reads the fields. Units vary by
 * field: ticks, seconds, minutes or in-game days, and fractions, percentages or multipliers. Read
 * each value against its own description.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

/**
 * Every section field below gets a fresh instance at construction, so none is null on a new config
 * unless a caller later assigns null. Each field shares its name with its nested type. Where a
 * bare name could mean either, Java takes the field, which is why the initializers name each type
 * through the outer class.
 */
public class NightmareExtraSkillConfig extends ManasConfig {
    /**
     * The fields are public and not final, so any holder of this object can replace a whole
     * section as well as change values inside it. Code that keeps a reference to a section still
     * holds the old object after such a replacement.
     */
    public NightmareExtraSkillConfig.Concentrator Concentrator = new NightmareExtraSkillConfig.Concentrator();
    public NightmareExtraSkillConfig.Smelter Smelter = new NightmareExtraSkillConfig.Smelter();
    public NightmareExtraSkillConfig.MysticAura MysticAura = new NightmareExtraSkillConfig.MysticAura();
    public NightmareExtraSkillConfig.SpacetimeDomination SpacetimeDomination = new NightmareExtraSkillConfig.SpacetimeDomination();
    public NightmareExtraSkillConfig.LawDomination LawDomination = new NightmareExtraSkillConfig.LawDomination();
    public NightmareExtraSkillConfig.PseudoDragonBody PseudoDragonBody = new NightmareExtraSkillConfig.PseudoDragonBody();
    public NightmareExtraSkillConfig.SpacetimeManipulation SpacetimeManipulation = new NightmareExtraSkillConfig.SpacetimeManipulation();
    public NightmareExtraSkillConfig.Prayer Prayer = new NightmareExtraSkillConfig.Prayer();
    public NightmareExtraSkillConfig.ForbiddenKnowledge ForbiddenKnowledge = new NightmareExtraSkillConfig.ForbiddenKnowledge();
    public NightmareExtraSkillConfig.Mimicry Mimicry = new NightmareExtraSkillConfig.Mimicry();
    public NightmareExtraSkillConfig.UniversalShapeshift UniversalShapeshift = new NightmareExtraSkillConfig.UniversalShapeshift();
    public NightmareExtraSkillConfig.FoodChain FoodChain = new NightmareExtraSkillConfig.FoodChain();
    public NightmareExtraSkillConfig.SkillStorage SkillStorage = new NightmareExtraSkillConfig.SkillStorage();
    public NightmareExtraSkillConfig.UltimateArroganz UltimateArroganz = new NightmareExtraSkillConfig.UltimateArroganz();
    public NightmareExtraSkillConfig.Alteration Alteration = new NightmareExtraSkillConfig.Alteration();
    public NightmareExtraSkillConfig.FaithBlessing FaithBlessing = new NightmareExtraSkillConfig.FaithBlessing();
    public NightmareExtraSkillConfig.HandOfCreation HandOfCreation = new NightmareExtraSkillConfig.HandOfCreation();
    public NightmareExtraSkillConfig.HandOfDestruction HandOfDestruction = new NightmareExtraSkillConfig.HandOfDestruction();
    public NightmareExtraSkillConfig.Leader Leader = new NightmareExtraSkillConfig.Leader();
    public NightmareExtraSkillConfig.Nation Nation = new NightmareExtraSkillConfig.Nation();
    public NightmareExtraSkillConfig.MultidimensionalBarrier MultidimensionalBarrier = new NightmareExtraSkillConfig.MultidimensionalBarrier();
    public NightmareExtraSkillConfig.FutureAttackPrediction FutureAttackPrediction = new NightmareExtraSkillConfig.FutureAttackPrediction();

    /**
     * Returns a fixed slash-separated name with no extension. No instance state affects it, so
     * every instance gives the same answer.
     */
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_extra";
    }

    /**
     * Every default in this section is zero. A reader taking these values unchanged gets zero for
     * each cost, requirement, duration, level and cooldown. The descriptions give the units:
     * duration in ticks, cooldown in seconds.
     */
    public static class TemplateSkill extends ManasSubConfig {
        @Comment("EP Requirement for Learning.")
        public double epAcquirement = (double)0.0F;

        @Comment("Magicule Cost to activate.")
        public double magiculeCost = (double)0.0F;

        @Comment("Primary duration in ticks.")
        public int duration = 0;

        @Comment("Primary effect level.")
        public int level = 0;

        @Comment("Cooldown in seconds.")
        public int cooldown = 0;

        @Comment("Item eaten requirement.")
        public double ItemEaten = (double)0.0F;

        /**
         * maxZoom is described as a multiplier and maxSenseRadius as a radius bonus, yet both are
         * ints, so only whole values can be set.
         */
        @Comment("The Max Zoom Multiplier.")
        public int maxZoom = 0;

        @Comment("The Max Bonus Presence Sense Radius when mastered.")
        public int maxSenseRadius = 0;
    }

    /**
     * mpAcquirement is a magicule cost, while epRequirement is an Existence Points amount the
     * player must have, per its description. The two use different scales: 10000 against 1000000.
     */
    public static class Concentrator extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)10000.0F;

        /**
         * The value is on a percent scale, not a fraction. Read as described, 0.5 of a 100000
         * magicule pool is 500 every 5 seconds, which is 100 per second.
         */
        @Comment("Percentage of Magicules regenerated every 5 seconds.")
        public double magiculeRegenPercent = (double)0.5F;

        @Comment("Number of Existence Points the player must have to meet the natural requirements.")
        public double epRequirement = (double)1000000.0F;
    }

    /**
     * doubleChance is on a 0 to 100 scale, so the default 80 means 80 in 100 gains are doubled. A
     * fraction such as 0.8 would instead mean under one in a hundred.
     */
    public static class Smelter extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)10000.0F;

        @Comment("Number of magicules for the player to be capable of learning it.")
        public double epRequirement = (double)100000.0F;

        @Comment("Chance for it to double gained items out of 100.")
        public double doubleChance = (double)80.0F;
    }

    /**
     * spPerSub and spMax combine as described: each subordinate adds one Spiritron per 5-second
     * pulse, up to 8. From the eighth subordinate on, more subordinates add nothing; with spPerSub
     * set to 2, the cap would be hit at four.
     */
    public static class Prayer extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)10000.0F;

        /**
         * mpCost is charged per second, so a minute of Prayer costs 60000 magicules at the
         * default.
         */
        @Comment("Magicule Cost per second.")
        public double mpCost = (double)1000.0F;

        @Comment("Number of Spiritrons generated per subordinate.")
        public int spPerSub = 1;

        @Comment("Maximum number of Spiritrons that can be generated per 5 seconds.")
        public int spMax = 8;
    }

    public static class MysticAura extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)1000.0F;

        @Comment("Percentage of Magicules regenerated every 5 seconds.")
        public double mpCost = (double)500.0F;

        /**
         * requiredMagics and requiredBattlewills are two separate counts of mastered abilities, 20
         * spells and 10 battlewills. durationUnmastered is in seconds, so 30 is 600 ticks at the
         * standard 20 ticks per second.
         */
        @Comment("Number of Mastered Spells required to obtain.")
        public int requiredMagics = 20;

        @Comment("Number of Mastered Battlewills required to obtain.")
        public int requiredBattlewills = 10;

        @Comment("Duration in Seconds the effect will last when unmastered.")
        public int durationUnmastered = 30;
    }

    public static class MultidimensionalBarrier extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)2500.0F;

        @Comment("Magicule cost per activation.")
        public double mpCost = (double)250.0F;

        /**
         * Barrier points scale with max health. Per the descriptions, a user with 20 max health
         * gets 1.5 times that, 30 points, and an ally with 20 max health gets 0.75 times that, 15.
         */
        @Comment("Barrier points multiplier based on the user's max health.")
        public double pointMultiplier = (double)1.5F;

        @Comment("Barrier points multiplier for ally targets based on their max health.")
        public double allyPointMultiplier = (double)0.75F;

        /**
         * cooldown is in seconds, so 10 is 200 ticks. mpCost above is charged per activation, not
         * drained per second.
         */
        @Comment("Cooldown in seconds before the barrier can be reactivated.")
        public int cooldown = 10;

        /**
         * The three legacy values work together. The base barrier value comes from
         * barrierEPThreshold, and then barrierNormal or barrierMastered is picked by mastery, so
         * mastering raises strength from 1.0 to 1.5, half again.
         */
        @Comment("Legacy barrier strength threshold used for the multilayer barrier base value.")
        public double barrierEPThreshold = (double)0.5F;

        @Comment("Legacy barrier strength multiplier while the skill is not mastered.")
        public double barrierNormal = (double)1.0F;

        @Comment("Legacy barrier strength multiplier while the skill is mastered.")
        public double barrierMastered = (double)1.5F;
    }

    /**
     * Costs here come in two forms. Space-Time Cleanse charges magiculeCostCleansePerSeverance per
     * severance point, and coordinate warps charge warpMpPerBlock per block. The short blink is
     * bounded by distance instead.
     */
    public static class SpacetimeManipulation extends ManasSubConfig {
        @Comment("Space damage multiplier while Spacetime Infliction is toggled (Spatial Domination uses 3.0).")
        public double spacetimeInflictionBoost = (double)4.0F;

        @Comment("Magicule per severance point for Space-Time Cleanse.")
        public double magiculeCostCleansePerSeverance = (double)100.0F;

        /**
         * cleanseCooldown is in seconds, unlike the tick counts used by other sections; 3 seconds
         * is 60 ticks.
         */
        @Comment("Cooldown in seconds for Space-Time Cleanse.")
        public int cleanseCooldown = 3;

        @Comment("Maximum blocks for short Spatial Transfer blink.")
        public double shortTeleportRange = (double)60.0F;

        /**
         * Read as described, a warp of 1000 blocks costs 1000 times 5, or 5000 magicules, and the
         * cost grows linearly with distance. The 60-block blink limit is a separate bound.
         */
        @Comment("Magicule per block for coordinate warp (Spatial Transfer shift).")
        public double warpMpPerBlock = (double)5.0F;

        /**
         * Both default ids also appear in SpacetimeDomination.compatibleUltimateSkillIds, so with
         * defaults a holder who passes this gate also matches that list. The list comes from
         * List.of, which throws on any change, so code must assign a new list rather than add to
         * this one.
         */
        @Comment("Ultimate skill ids that satisfy the learn gate (§3 may mirror into SpacetimeManipulationCompat).")
        public List<String> requiredUltimateSkillIds = List.of("trnightmare:azathoth", "trnightmare:yog-sotohort");
    }

    public static class PseudoDragonBody extends ManasSubConfig {
        /**
         * 5.0E4F is 50000. The float literal widens to double exactly, as do the other (double)…F
         * defaults in this file such as 0.5, 0.75 and 1.5, which float stores without rounding.
         */
        @Comment("Magicule acquirement cost.")
        public double mpAcquirement = (double)5.0E4F;

        /**
         * At the described rate of about one skill tick per second, 500 per tick drains roughly
         * 30000 magicules a minute while the toggle stays on.
         */
        @Comment("Magicule drained each skill tick (~1 per second) while toggled on.")
        public double mpDrainPerTick = (double)500.0F;
    }

    public static class SpacetimeDomination extends ManasSubConfig {
        /**
         * Per its description, an empty list makes the skill unobtainable. That is the opposite of
         * SkillStorage.allowedSkillIds, where empty allows everything not excluded, so the meaning
         * of an empty list must be checked for each list on its own.
         */
        @Comment("Ultimate (or skill) resource ids that enable learning Spacetime Domination when possessed. Empty = unobtainable. Designer fill-in, e.g. trnightmare:example_spacetime_ultimate")
        public List<String> compatibleUltimateSkillIds = List.of("nightmareutils:sentient", "trnightmare:azathoth", "trnightmare:azazel", "trnightmare:nodens", "trnightmare:samael", "trnightmare:yog-sotohort");

        /**
         * The radius is measured in blocks from the caster, so the default reaches a span 64
         * blocks across.
         */
        @Comment("Time Stop radius in blocks (centered on caster).")
        public double timeStopRadiusBlocks = (double)32.0F;

        @Comment("Time Stop duration in ticks when unmastered (9s = 180).")
        public int timeStopDurationTicks = 180;

        @Comment("Time Stop duration in ticks when mastered (11s = 220).")
        public int timeStopDurationTicksMastered = 840;

        /**
         * timeStopMagiculeCost is charged per use and timeStopCooldownSeconds is in seconds. The
         * defaults allow one 250000-magicule stop every 120 seconds, which is 2400 ticks.
         */
        @Comment("Magicule cost per Time Stop use.")
        public double timeStopMagiculeCost = (double)250000.0F;

        @Comment("Learn points required for Time Stop mode.")
        public double timeStopLearnPoints = (double)100.0F;

        @Comment("Time Stop cooldown in seconds.")
        public int timeStopCooldownSeconds = 120;

        /**
         * A per-tick count: 16 snowflakes each tick is 320 a second at 20 ticks per second, for
         * every second the stop lasts.
         */
        @Comment("Snowflake particles per tick while Time Stop is active.")
        public int timeStopSnowflakesPerTick = 16;
    }

    /**
     * Law Domination's costs scale with the rarity of the skill involved. Research time, emulation
     * start cost and emulation drain each have one value for Common, Intrinsic, Resistance and
     * Extra skills, one for Unique and one for Ultimate.
     */
    public static class LawDomination extends ManasSubConfig {
        @Comment("Effects this skill grants immunity to while toggled. Use <namespace:path> IDs.")
        public List<String> immuneEffectIds = List.of("tensura:infinite_inprisonment", "tensura:spatial_blockade");

        @Comment("Effects Defense Domination ignores while toggled: the Anti Magic Area and Magic Jamming effects.")
        public List<String> antiMagicEffectIds = List.of("tensura:anti_magic", "tensura:magic_interference");

        /**
         * The cost is per effect level. Stripping a level III effect costs 3 times 500, which is
         * 1500, the same as stripping one harmful attribute modifier.
         */
        @Comment("Magicule cost, per effect level, to strip a status effect in Law Control.")
        public double effectRemoveMagicule = (double)500.0F;

        @Comment("Magicule cost to strip one harmful attribute modifier in Law Control.")
        public double modifierRemoveMagicule = (double)1500.0F;

        @Comment("Magicule cost to start researching one of your skills in Law Control.")
        public double researchMagicule = (double)25000.0F;

        /**
         * Research times double per tier: 600, 1200 and 2400 ticks are 30, 60 and 120 seconds at
         * 20 ticks per second.
         */
        @Comment("Ticks a research takes for Common, Intrinsic, Resistance and Extra skills.")
        public int researchTicks = 600;

        @Comment("Ticks a research takes for Unique skills.")
        public int researchTicksUnique = 1200;

        @Comment("Ticks a research takes for Ultimate skills.")
        public int researchTicksUltimate = 2400;

        /**
         * A short window: 3 ticks is 0.15 seconds. Per the description, an effect from the same
         * attacker arriving later than that after the skill hit is no longer counted as that
         * skill's effect.
         */
        @Comment("Ticks after a skill hit during which an effect from the same attacker is counted as that skill's effect.")
        public int effectAttributionTicks = 3;

        /**
         * Emulation time is in seconds, while research is in ticks. With defaults, the cooldown
         * equals the unmastered length, so a new emulation can start about when the last one ends.
         * Once mastered, the 180-second emulation outlasts the 60-second cooldown.
         */
        @Comment("Seconds a Law Emulation lasts.")
        public int emulationSeconds = 60;

        @Comment("Seconds a Law Emulation lasts once Law Domination is mastered.")
        public int emulationSecondsMastered = 180;

        @Comment("Cooldown in seconds on Law Emulation after starting one.")
        public int emulationCooldown = 60;

        /**
         * Start costs are 5000, 25000 and 150000 for the three tiers, each five or six times the
         * one before, and each is charged once per emulation.
         */
        @Comment("Magicule cost to start emulating a Common, Intrinsic, Resistance or Extra skill.")
        public double emulationMagicule = (double)5000.0F;

        @Comment("Magicule cost to start emulating a Unique skill.")
        public double emulationMagiculeUnique = (double)25000.0F;

        @Comment("Magicule cost to start emulating an Ultimate skill.")
        public double emulationMagiculeUltimate = (double)150000.0F;

        /**
         * An emulation's total cost is its start cost plus the per-second drain over its length. A
         * Common skill costs 5000 + 100 × 60 = 11000 unmastered. An Ultimate skill costs 150000 +
         * 2500 × 60 = 300000 unmastered, or 150000 + 2500 × 180 = 600000 mastered.
         */
        @Comment("Magicules drained each second while emulating a Common, Intrinsic, Resistance or Extra skill.")
        public double emulationDrain = (double)100.0F;

        @Comment("Magicules drained each second while emulating a Unique skill.")
        public double emulationDrainUnique = (double)500.0F;

        @Comment("Magicules drained each second while emulating an Ultimate skill.")
        public double emulationDrainUltimate = (double)2500.0F;
    }

    /**
     * epRequirement here is an amount of Existence Points the player must have, per its
     * description, while mpAcquirement is a magicule cost. learningPoint and masteryPoint both
     * default to 8.
     */
    public static class ForbiddenKnowledge extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)10000.0F;

        @Comment("Number of Existence Points the player must have to meet the natural requirements.")
        public double epRequirement = (double)1000000.0F;

        @Comment("Number of Learning Points gained from Forbidden Knowledge.")
        public double learningPoint = (double)8.0F;

        @Comment("Number of Mastery Points gained from Forbidden Knowledge.")
        public double masteryPoint = (double)8.0F;
    }

    /**
     * mimicryEpMaxDifference is a fraction, so 0.3 means thirty percent, not 0.3 percent.
     * learnRequired is a whole count of learn points.
     */
    public static class Mimicry extends ManasSubConfig {
        @Comment("Maximum EP difference allowed between you and the target to analyze/mimic (fraction).")
        public double mimicryEpMaxDifference = 0.3;

        /**
         * The default is false, so, per the description, Unique and Ultimate skills stay out of
         * Mimicry's reach with defaults.
         */
        @Comment("Allow Mimicry to copy Unique and Ultimate skills when enabled.")
        public boolean mimicryAllowUniqueAndUltimate = false;

        @Comment("Number of learn points required to fully analyze a target (matches other imitator/artist configs).")
        public int learnRequired = 100;

        /**
         * Defaults come from List.of, which throws on add or remove, so adding an id means
         * assigning a new list.
         */
        @Comment("Skill ids that are allowed to mimic.")
        public List<String> allowedSkillIds = List.of("tensura:predator", "tensura:gluttony", "tensura:beelzebuth");
    }

    /**
     * Chimera timings are in ticks: 6000 is 5 minutes, 7200 is 6 minutes, and the 24000-tick
     * cooldown is 20 minutes, one full Minecraft day. learnRequired is the progress needed for
     * each discover pulse.
     */
    public static class UniversalShapeshift extends ManasSubConfig {
        @Comment("Learn-progress required per discover pulse.")
        public int learnRequired = 5;

        @Comment("Whether unique/ultimate skills can be copied.")
        public boolean allowUniqueAndUltimate = false;

        @Comment("Chimera Transformation duration in ticks (non-mastered).")
        public int chimeraDuration = 6000;

        @Comment("Chimera Transformation duration in ticks (mastered).")
        public int chimeraDurationMastered = 7200;

        @Comment("Chimera Transformation cooldown in ticks.")
        public int chimeraCooldown = 24000;
    }

    /**
     * Food Chain gates transfers in layers. allowedSkillIds says which skills can use it, one list
     * per skill category says which of those can pass that category on, and blacklistedIds names
     * skills that are never passed on.
     */
    public static class FoodChain extends ManasSubConfig {
        @Comment("Skill ids that can use Food Chain.")
        public List<String> allowedSkillIds = List.of("tensura:starved", "tensura:gourmet", "tensura:gluttony", "trnightmare:beelzebub", "trnightmare:beelzebuth");

        @Comment("Skill ids that can transfer resistance skills through Food Chain.")
        public List<String> resistanceAllowedIds = List.of("tensura:starved", "tensura:gourmet", "tensura:gluttony", "trnightmare:beelzebub", "trnightmare:beelzebuth");

        /**
         * extraAllowedIds is the only category list here without tensura:starved. With defaults,
         * that skill can transfer resistance, common and intrinsic skills but not extra ones.
         */
        @Comment("Skill ids that can transfer extra skills through Food Chain.")
        public List<String> extraAllowedIds = List.of("tensura:gourmet", "tensura:gluttony", "trnightmare:beelzebub", "trnightmare:beelzebuth");

        @Comment("Skill ids that can transfer common skills through Food Chain.")
        public List<String> commonAllowdIds = List.of("tensura:starved", "tensura:gourmet", "tensura:gluttony", "trnightmare:beelzebub", "trnightmare:beelzebuth");

        @Comment("Skill ids that can transfer intrinsic skills through Food Chain.")
        public List<String> intrinsicAllowedIds = List.of("tensura:starved", "tensura:gourmet", "tensura:gluttony", "trnightmare:beelzebub", "trnightmare:beelzebuth");

        /**
         * Both lists default to empty, so with defaults no skill can pass on unique or ultimate
         * skills through Food Chain.
         */
        @Comment("Skill ids that can transfer unique skills through Food Chain.")
        public List<String> uniqueAllowedIds = List.of();

        @Comment("Skill ids that can transfer ultimate skills through Food Chain.")
        public List<String> ultimateAllowedIds = List.of();

        /**
         * The list starts with all five ids in allowedSkillIds, so with defaults the skills that
         * drive Food Chain can't themselves be transferred. trnightmare:yog_sothoth and
         * trnightmare:yog-sotohort are two separate strings here.
         */
        @Comment("Skill ids that are banned from being transferred through Food Chain.")
        public List<String> blacklistedIds = List.of("tensura:starved", "tensura:gourmet", "tensura:gluttony", "trnightmare:beelzebub", "trnightmare:beelzebuth", "trnightmare:witches_envy", "trnightmare:time_traveler", "trnightmare:yog_sothoth", "trnightmare:yog-sotohort", "trnightmare:conceptual_existence", "trnightmare:manas_host", "trnightmare:rebirth", "trnightmare:mimicry", "trnightmare:food_chain", "trnightmare:ultimate_arroganz", "trnightmare:skill_storage", "nightmareutils:sentient", "trnightmare:alteration", "nightmareutils:sentientdisintegrate", "nightmareutils:charm_test", "nightmareutils:possession_test", "nightmareutils:possession_copy_test", "nightmareutils:block_place_test", "nightmareutils:block_break_test", "nightmareutils:particle_shape_test", "nightmareutils:mimicry_test", "nightmareutils:programmable_menu_test", "nightmareutils:spectator_test");
    }

    /**
     * Warning windows are in ticks: projectileTicks 20 foresees one second of flight and
     * meleeWarnTicks 10 gives half a second. castNoticeCooldownSeconds is the only value here in
     * seconds, and predictionRange bounds the warnings by distance in blocks.
     */
    public static class FutureAttackPrediction extends ManasSubConfig {
        @Comment("Whether the holder is shown markers for strikes and casts aimed at them.")
        public boolean predictionMarkers = true;
        @Comment("Range in blocks within which attacks are foreseen.")
        public double predictionRange = 24.0;
        @Comment("Ticks ahead that projectile paths are foreseen.")
        public int projectileTicks = 20;
        @Comment("Ticks of warning before a melee strike lands.")
        public int meleeWarnTicks = 10;
        @Comment("Seconds before the same caster is called out again.")
        public int castNoticeCooldownSeconds = 10;
    }

    /**
     * Per the descriptions, an id in excludedSkillIds is never stored, and the empty default of
     * allowedSkillIds allows every id not excluded.
     */
    public static class SkillStorage extends ManasSubConfig {
        @Comment("Skill ids that Skill Storage will NOT store when obtained (blacklist).")
        public List<String> excludedSkillIds = List.of("trnightmare:shub-niggurath", "trnightmare:nodens", "trnightmare:ultimate_arroganz");

        @Comment("Skill ids that are allowed to be stored (empty = allow all not in exclusion list).")
        public List<String> allowedSkillIds = List.of();
    }

    /**
     * Per the description, an empty list means default behaviour, rather than allowing or denying
     * every id.
     */
    public static class UltimateArroganz extends ManasSubConfig {
        @Comment("Skill ids or options related to Ultimate Arroganz. Empty = default behavior.")
        public List<String> allowedSkillIds = List.of();
    }

    public static class Alteration extends ManasSubConfig {
        /**
         * The two lists have different roles: allowedUserIds names the skills that perform
         * alteration, and allowedSkillIds the skills it can change. trnightmare:raphael_wisdom is
         * in both, so with defaults it can both alter and be altered.
         */
        @Comment("Skill ids that can use Raphael-style alteration by default.")
        public List<String> allowedUserIds = List.of("trnightmare:raphael_knowledge", "trnightmare:raphael_wisdom", "trnightmare:azathoth");

        @Comment("Skill ids that can be affected by Raphael-style alteration by default.")
        public List<String> allowedSkillIds = List.of("trnightmare:beelzebub", "trnightmare:beelzebuth", "trnightmare:raphael_wisdom", "trnightmare:susanoo", "trnightmare:uriel_lord_of_oath", "trnightmare:tsukiyomi", "trnightmare:samael", "trnightmare:belial", "trnightmare:azazel", "trnightmare:amaterasu", "trnightmare:law_domination", "trnightmare:mood_maker", "trnightmare:cthugha", "trnightmare:nodens");
    }

    /**
     * A count of mastered Holy Magics, not a cost; 5 by default.
     */
    public static class FaithBlessing extends ManasSubConfig {
        @Comment("Number of Holy Magics that must be mastered to learn this skill.")
        public int magicNumber = 5;
    }

    /**
     * Energy Engine rates are read against max Magicules. furnaceMaxMpPercent is a multiplier
     * despite its name, so 2.5 caps generation at two and a half times max Magicules, 250000 for a
     * 100000 pool.
     */
    public static class HandOfCreation extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)50000.0F;

        @Comment("Percentage of max Magicules restored per second by Energy Engine (unmastered).")
        public double furnaceRestorePercent = 0.05;

        @Comment("Percentage of max Magicules restored per second by Energy Engine (mastered).")
        public double furnaceRestorePercentMastered = 0.07;

        @Comment("Maximum Magicules Energy Engine can generate, as a multiplier of max Magicules.")
        public double furnaceMaxMpPercent = (double)2.5F;

        /**
         * Spiritron regen doubles from 50 to 100 per second when mastered, while the magicule
         * restore rate rises from 0.05 to 0.07.
         */
        @Comment("Spiritrons generated per second by Energy Engine (unmastered).")
        public int spiritronRegen = 50;

        @Comment("Spiritrons generated per second by Energy Engine (mastered).")
        public int spiritronRegenMastered = 100;
    }

    /**
     * divineDarknessMpCostPercent is a fraction of max MP, so 0.035 is 3.5 percent: 7000 magicules
     * per use at 200000 max MP. Damage per hit rises from 100 to 250, two and a half times, when
     * mastered.
     */
    public static class HandOfDestruction extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)50000.0F;

        @Comment("Divine Darkness damage per hit (unmastered).")
        public double divineDarknessDamage = (double)100.0F;

        @Comment("Divine Darkness damage per hit (mastered).")
        public double divineDarknessDamageMastered = (double)250.0F;

        @Comment("Fraction of max MP drained per Divine Darkness use.")
        public double divineDarknessMpCostPercent = 0.035;
    }

    /**
     * Leader holds the subordinate work system: roster and group limits, and work speed and XP
     * bonuses from skills, species and traits. It also holds raid deterrence, operator teaching,
     * and storehouse, travel and capture behaviours. Bonuses here are fractions, so 0.1 is ten
     * percent.
     */
    public static class Leader extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = (double)50000.0F;

        /**
         * subordinateRequirement is a learn gate counted in subordinates. maxSubordinatesInMenu
         * and maxGroups only limit display and grouping, per their descriptions.
         */
        @Comment("Number of subordinates required to learn this skill.")
        public int subordinateRequirement = 10;

        @Comment("Range in blocks to detect nearby subordinates.")
        public double subordinateDetectRange = (double)24.0F;

        @Comment("Maximum number of subordinates to show in menus.")
        public int maxSubordinatesInMenu = 12;

        @Comment("Maximum number of subordinate groups.")
        public int maxGroups = 10;

        /**
         * Scaled by the leader's tier: 5 becomes 8 at Adept (7.5 rounded) and 10 at Master.
         */
        @Comment("Number of tamed subordinates a leader's roster holds before the tier boost.")
        public int rosterLimit = 5;

        /**
         * For each job skill, a strong tag gives more than a normal one, and mastery raises both.
         * The cap applies to the summed bonus. One strong mastered skill (0.45) plus one normal
         * unmastered skill (0.15) reaches exactly 0.6, and two strong mastered skills (0.9) are
         * cut to 0.6.
         */
        @Comment("Work speed bonus from one skill in a trnightmare:leader_boost/<job> skill tag (unmastered).")
        public double skillBoostBonus = 0.15;

        @Comment("Work speed bonus from one skill in a trnightmare:leader_boost/<job> skill tag (mastered).")
        public double skillBoostMasteredBonus = (double)0.25F;

        @Comment("Work speed bonus from one skill in a trnightmare:leader_boost_strong/<job> skill tag (unmastered).")
        public double strongSkillBoostBonus = 0.3;

        @Comment("Work speed bonus from one skill in a trnightmare:leader_boost_strong/<job> skill tag (mastered).")
        public double strongSkillBoostMasteredBonus = 0.45;

        @Comment("Cap on the total job skill work speed bonus a working group can receive.")
        public double maxSkillBoostBonus = 0.6;

        /**
         * Slots grow with the highest ranked member. Base 2 plus 1 per rank step gives 2 slots for
         * an unranked group, 3 with a Skilled member and 4 with an Expert.
         */
        @Comment("Working conditions: skill buff slots every working group (or ungrouped subordinate) has.")
        public int groupBuffSlotsBase = 2;

        @Comment("Working conditions: extra skill buff slots per job rank step of the group's highest ranked member (Skilled = 1, Expert = 2).")
        public int groupBuffSlotsPerRank = 1;

        /**
         * Buffs are re-evaluated every 40 ticks, 2 seconds, so a change in a group's skills can
         * take that long to show.
         */
        @Comment("Working conditions: ticks between re-evaluations of a working group's active buffs.")
        public int groupBuffRefreshTicks = 40;

        /**
         * For both sense and insight, the strong tag doubles the plain one: 0.25 against 0.5.
         */
        @Comment("Work search radius bonus from a skill in trnightmare:leader_condition/sense (Magic Sense, Farsight, ...).")
        public double senseRangeBonus = (double)0.25F;

        @Comment("Work search radius bonus from a skill in trnightmare:leader_condition/sense_strong (Universal Perception, ...).")
        public double strongSenseRangeBonus = (double)0.5F;

        @Comment("Job XP gain bonus from a skill in trnightmare:leader_condition/insight (Sage).")
        public double insightXpBonus = (double)0.25F;

        @Comment("Job XP gain bonus from a skill in trnightmare:leader_condition/insight_strong (Great Sage).")
        public double strongInsightXpBonus = (double)0.5F;

        /**
         * Majesty gives 0.1 to both work speed and XP. Thought Acceleration gives 0.05 work speed
         * and, while thoughtAccelerationIgnoresCurfew is true, lets the group work through curfew.
         */
        @Comment("Work speed bonus a Majesty holder (trnightmare:leader_condition/majesty) gives its working group.")
        public double majestyWorkBonus = 0.1;

        @Comment("Job XP gain bonus a Majesty holder gives its working group.")
        public double majestyXpBonus = 0.1;

        @Comment("Work speed bonus a Thought Acceleration holder (trnightmare:leader_condition/thought_acceleration) gives its working group.")
        public double thoughtAccelerationWorkBonus = 0.05;

        @Comment("Whether a working group with Thought Acceleration keeps working through the nation curfew.")
        public boolean thoughtAccelerationIgnoresCurfew = true;

        /**
         * toollessPriority is a slot priority, not a bonus: it decides how the tool-free buff
         * ranks when buff slots are scarce.
         */
        @Comment("Slot priority of the tool-free working buff (trnightmare:leader_condition/toolless, Molecular Manipulation) for jobs that need a tool.")
        public double toollessPriority = 0.3;

        /**
         * Each tool field is an item id string in namespace:path form. The string is kept as
         * given, so a wrong id only shows up where it is used.
         */
        @Comment("Item a tool-free worker mines with.")
        public String toollessPickaxe = "minecraft:iron_pickaxe";

        @Comment("Item a tool-free worker chops with.")
        public String toollessAxe = "minecraft:iron_axe";

        @Comment("Item a tool-free worker fishes with.")
        public String toollessFishingRod = "minecraft:fishing_rod";

        @Comment("Work speed bonus for a working group whose owner has a faith while a member is near that faith's god or one of its priests.")
        public double faithWorkBonus = 0.1;

        @Comment("Range in blocks to the faith's god or a priest for the faith work bonus.")
        public double faithPresenceRange = (double)24.0F;

        /**
         * dangerSenseWarningDays counts in-game days, and 0 turns warnings off, per its
         * description. dangerSenseMemoryTicks 24000 is one full Minecraft day, 20 minutes.
         */
        @Comment("Days ahead a nation is warned of a raid when a member's subordinate has Danger Sense (trnightmare:leader_condition/danger_sense). 0 disables.")
        public int dangerSenseWarningDays = 2;

        @Comment("Ticks a Danger Sense subordinate keeps guarding its owner's nation after it last worked.")
        public int dangerSenseMemoryTicks = 24000;

        /**
         * With the default false, operators and handlers stay separate roles. A pack alpha
         * Direwolf counts as an operator by default.
         */
        @Comment("Subordinate roles: whether operators (entity tag trnightmare:subordinate/operator) can also act as handlers for handled subordinates.")
        public boolean subordinateOperatorsCanHandle = false;

        @Comment("Subordinate roles: whether a pack alpha Direwolf counts as an operator (Star Wolves always do).")
        public boolean direwolfAlphaIsOperator = true;

        /**
         * Slime bonuses form a shrinking series, as described: 0.1, then 0.07, 0.049, 0.0343 and
         * so on. The series tends toward 0.1 / (1 − 0.7) ≈ 0.333, so the 0.3 cap is first reached
         * at the seventh slime; six slimes total about 0.294.
         */
        @Comment("Slimes (trnightmare:subordinate/species/slime): job XP bonus the first slime gives its working group.")
        public double slimeXpBonus = 0.1;

        @Comment("Slimes: each further slime adds the previous slime's bonus times this factor.")
        public double slimeXpDecay = 0.7;

        @Comment("Slimes: cap on the group's total slime job XP bonus.")
        public double slimeXpCap = 0.3;

        /**
         * Swarm bonuses shrink the same way: 0.08, 0.06, 0.045 and so on, tending toward 0.08 /
         * 0.25 = 0.32. Nine members total about 0.296, and the 0.3 cap is first reached at the
         * tenth.
         */
        @Comment("Giant Ants / Army Wasps (trnightmare:subordinate/species/swarm): work speed bonus the first one gives its working group.")
        public double swarmWorkBonus = 0.08;

        @Comment("Swarm: each further ant or wasp adds the previous one's bonus times this factor.")
        public double swarmWorkDecay = (double)0.75F;

        @Comment("Swarm: cap on the group's total swarm work speed bonus.")
        public double swarmWorkCap = 0.3;

        /**
         * featheredSerpentSpeedAmplifier uses the Minecraft amplifier scale, where 0 is Speed I;
         * -1 turns it off, per its description.
         */
        @Comment("Feathered Serpent: work speed bonus for its working group.")
        public double featheredSerpentWorkBonus = 0.1;

        @Comment("Feathered Serpent: Speed effect amplifier given to working group members while they work (-1 disables).")
        public int featheredSerpentSpeedAmplifier = 0;

        @Comment("Salamander: work speed bonus for crafting and smelting jobs in its working group.")
        public double salamanderCraftBonus = 0.2;

        /**
         * Water bonuses differ: a Sissie or Spear Toro gives 0.3 and an Aqua Frog 0.1. Per
         * underwaterWorkPenalty's description, either kind in the group also lifts the underwater
         * mining and building penalty.
         */
        @Comment("Sissie / Spear Toro (trnightmare:subordinate/species/aquatic): work speed bonus for group members working in water.")
        public double aquaticWaterWorkBonus = 0.3;

        @Comment("Aqua Frog: work speed bonus for group members working in water (members also get Water Breathing while working).")
        public double aquaFrogWaterWorkBonus = 0.1;

        /**
         * Trait bonuses depend on conditions: orcs at breaking jobs, lizardmen within
         * lizardmanWaterRadius blocks of water, and ogres at every job.
         */
        @Comment("Orc trait: work speed bonus at breaking jobs (Mine, Lumberjack).")
        public double orcBreakingBonus = 0.2;

        @Comment("Lizardman trait: work speed bonus while water is nearby.")
        public double lizardmanWaterBonus = 0.2;

        @Comment("Lizardman trait: radius in blocks searched for nearby water.")
        public int lizardmanWaterRadius = 4;

        @Comment("Ogre trait (ogre/kijin/oni line): work speed bonus at every job.")
        public double ogreAllRounderBonus = 0.08;

        /**
         * A goblin alone takes a 0.1 penalty, while allies add 0.05, 0.04, 0.032 and so on. That
         * series tends toward 0.05 / (1 − 0.8) = 0.25, the same as goblinAllyCap. With defaults,
         * the sum approaches the cap but, in exact arithmetic, never passes it.
         */
        @Comment("Goblin trait: work speed penalty when it has no other subordinate in its working group.")
        public double goblinAlonePenalty = 0.1;

        @Comment("Goblin trait: work speed bonus from the first other subordinate in its working group.")
        public double goblinAllyBonus = 0.05;

        @Comment("Goblin trait: each further group ally adds the previous ally's bonus times this factor.")
        public double goblinAllyDecay = 0.8;

        @Comment("Goblin trait: cap on the goblin's total ally work speed bonus.")
        public double goblinAllyCap = (double)0.25F;

        /**
         * Daemon bonuses depend on the count. One daemon gets 0.3 and two get 0.15. Each daemon
         * past daemonFewLimit adds a 0.1 penalty, so three daemons take 0.1, six take 0.4, and
         * seven or more hit the 0.5 cap.
         */
        @Comment("Daemon trait (lesser/greater daemons): work speed bonus when it is the only daemon in its working group.")
        public double daemonSoloBonus = 0.3;

        @Comment("Daemon trait: work speed bonus when the group has more than one but at most daemonFewLimit daemons.")
        public double daemonFewBonus = 0.15;

        @Comment("Daemon trait: most daemons a working group can hold before they start to clash.")
        public int daemonFewLimit = 2;

        @Comment("Daemon trait: work speed penalty per daemon above daemonFewLimit in the group.")
        public double daemonCrowdPenalty = 0.1;

        @Comment("Daemon trait: cap on the crowding work speed penalty.")
        public double daemonMaxPenalty = (double)0.5F;

        /**
         * Deterrence fractions add up per subordinate, to at most raidMaxReduction. 30 handled
         * subordinates at 0.02 reach the 0.6 cap. So do 8 operators at 0.08, whose 0.64 is cut to
         * 0.6.
         */
        @Comment("Raid deterrence: fraction of a nation's nightly raid chance removed per handled subordinate of its members.")
        public double raidHandledReduction = 0.02;

        @Comment("Raid deterrence: fraction removed per unlisted beast-like subordinate (handled, with no species benefit).")
        public double raidBeastReduction = 0.03;

        @Comment("Raid deterrence: fraction removed per lesser/greater daemon subordinate.")
        public double raidDaemonReduction = 0.04;

        @Comment("Raid deterrence: fraction removed per operator subordinate.")
        public double raidOperatorReduction = 0.08;

        @Comment("Raid deterrence: cap on the total fraction of the raid chance removed.")
        public double raidMaxReduction = 0.6;

        /**
         * raidDeterrenceRefreshTicks 2400 is 2 minutes. Per its description, operatorRefreshTicks
         * 1200, one minute, also caps that interval, so with defaults recounts happen at most a
         * minute apart.
         */
        @Comment("Raid deterrence: ticks between recounts of each nation's subordinates.")
        public int raidDeterrenceRefreshTicks = 2400;

        @Comment("Operators: ticks between nation-wide recounts of operator subordinates (also caps the raid deterrence recount interval).")
        public int operatorRefreshTicks = 1200;

        /**
         * Operator teaching is paced in in-game days per subordinate, 2 by default.
         */
        @Comment("Operators: in-game days between two skills an operator teaches the same subordinate.")
        public int operatorTeachIntervalDays = 2;

        /**
         * operatorSpiritMaxLevel must name one of the four levels the description lists; it is
         * stored as plain text.
         */
        @Comment("Operators: highest spirit magic level taught from a 'spirit:<element>' entry (lesser, medium, greater, lord).")
        public String operatorSpiritMaxLevel = "medium";

        /**
         * Teach lists mix real skill ids with spirit:<element> entries. Those entries stand for
         * that element's spirit magics up to operatorSpiritMaxLevel, so a new entry must take one
         * of those two forms.
         */
        @Comment("Operators: skills Ifrit teaches. 'spirit:<element>' expands to that element's spirit magics up to operatorSpiritMaxLevel.")
        public List<String> ifritTeaches = List.of("spirit:fire", "tensura:body_double", "tensura:ranged_barrier", "tensura:heat_wave", "tensura:sense_heat_source");

        @Comment("Operators: skills Undine teaches.")
        public List<String> undineTeaches = List.of("spirit:water", "tensura:poison", "tensura:water_current_control");

        @Comment("Operators: skills Sylphide teaches.")
        public List<String> sylphideTeaches = List.of("spirit:wind", "tensura:paralysis", "tensura:danger_sense", "tensura:ultra_instinct");

        @Comment("Operators: skills Akash teaches.")
        public List<String> akashTeaches = List.of("spirit:space", "tensura:sage", "tensura:magic_sense");

        @Comment("Operators: skills a War Gnome teaches.")
        public List<String> warGnomeTeaches = List.of("spirit:earth", "tensura:sense_soundwave", "tensura:gravity_flight");

        @Comment("Operators: skills a Star Direwolf (operator direwolf) teaches.")
        public List<String> starWolfTeaches = List.of("tensura:telepathy", "tensura:black_lightning", "tensura:ultra_instinct", "tensura:shadow_motion");

        @Comment("Operators: skills an Orc Lord or Orc Disaster teaches.")
        public List<String> orcLordTeaches = List.of("tensura:corrosion", "tensura:majesty", "tensura:telepathy");

        @Comment("Operators: skills an Arch Daemon teaches.")
        public List<String> archDaemonTeaches = List.of("trnightmare:demonic_power", "tensura:demon_dominate", "tensura:demon_marionette", "tensura:mental_crush", "tensura:explosion");

        @Comment("Operators: skills a Supermassive Slime teaches.")
        public List<String> supermassiveSlimeTeaches = List.of("tensura:self_regeneration");

        /**
         * Star Direwolf and Orc Lord bonuses apply nation-wide to every direwolf or orc
         * subordinate, not just to a working group.
         */
        @Comment("Star Direwolf: work speed bonus for every direwolf subordinate in the nation.")
        public double starWolfDirewolfWorkBonus = (double)0.25F;

        @Comment("Star Direwolf: attack damage bonus (fraction) for every direwolf subordinate in the nation.")
        public double starWolfDirewolfAttackBonus = 0.2;

        @Comment("Star Direwolf: max health bonus (fraction) for every direwolf subordinate in the nation.")
        public double starWolfDirewolfHealthBonus = 0.2;

        /**
         * Applied after the deterrence cap, so this 0.25 lies outside raidMaxReduction. Stacked on
         * a capped 0.6 by addition or by multiplication, it takes the total removal past 0.6. The
         * Arch Daemon value below works the same way.
         */
        @Comment("Star Direwolf: extra fraction of the nightly raid chance removed, applied after the deterrence cap.")
        public double starWolfRaidReduction = (double)0.25F;

        @Comment("Orc Lord / Orc Disaster: work speed bonus for every orc subordinate in the nation.")
        public double orcLordOrcWorkBonus = 0.2;

        /**
         * 6000 ticks is 5 minutes between two skills spread through Food Chain.
         */
        @Comment("Orc Lord / Orc Disaster: ticks between two skills spread through Food Chain.")
        public int orcLordFoodChainTicks = 6000;

        @Comment("Arch Daemon: extra fraction of the nightly raid chance removed, applied after the deterrence cap.")
        public double archDaemonRaidReduction = (double)0.25F;

        /**
         * A value of 1.0 is the whole base amount as a fraction, a hundred percent, where most
         * bonuses in this section are a tenth to a half.
         */
        @Comment("Supermassive Slime: job XP bonus for every subordinate in the nation.")
        public double supermassiveSlimeXpBonus = (double)1.0F;

        @Comment("Supermassive Slime: healing bonus (fraction) for every subordinate in the nation.")
        public double supermassiveSlimeRegenBonus = (double)1.0F;

        /**
         * Provision timings are in ticks: a potion check every 200 ticks (10 seconds), potion
         * effects lasting 6000 ticks (5 minutes), and a storehouse skill book every 1200 ticks (1
         * minute). magicPotionMinWorkSpeed is a multiplier floor, so a worker under a magic potion
         * works at 2.5 times speed or faster.
         */
        @Comment("Storehouse provisions: ticks between a working subordinate's checks for a potion to drink.")
        public int provisionCheckTicks = 200;

        @Comment("Storehouse provisions: ticks a drunk healing potion lets a worker ignore negative working conditions.")
        public int healingPotionTicks = 6000;

        @Comment("Storehouse provisions: ticks a drunk magic potion keeps a worker at max efficiency.")
        public int magicPotionTicks = 6000;

        @Comment("Storehouse provisions: lowest work speed multiplier of a worker under a magic potion.")
        public double magicPotionMinWorkSpeed = (double)2.5F;

        @Comment("Storehouse provisions: ticks between two storehouse skill books learned by a nation's working subordinates.")
        public int storehouseBookTicks = 1200;

        @Comment("Storehouse provisions: ticks between checks for spirits or daemons next to a storehouse holding a Bone Golem.")
        public int boneGolemCheckTicks = 400;

        @Comment("Storehouse provisions: radius in blocks around a storehouse a spirit or daemon merges into a stored Bone Golem.")
        public double boneGolemRadius = (double)8.0F;

        @Comment("Storehouse provisions: max health bonus (fraction) of a spirit or daemon merged into a Bone Golem.")
        public double boneGolemHealthBonus = 0.5;

        /**
         * Per its description, the magisteel armor and health bonuses apply only when a mod with
         * this id is present.
         */
        @Comment("Storehouse provisions: mod id whose presence grants merged golem bodies the magisteel bonus.")
        public String mysticismModId = "mysticism";

        @Comment("Storehouse provisions: armor bonus of a magisteel golem body.")
        public double magisteelBodyArmorBonus = (double)6.0F;

        @Comment("Storehouse provisions: extra max health bonus (fraction) of a magisteel golem body.")
        public double magisteelBodyHealthBonus = (double)0.25F;

        /**
         * A massBreakRadius of r breaks a (2r + 1) × (2r + 1) square, so 1 gives 3×3 and 2 gives
         * 5×5. massBuildMultiplier is a separate value, 9 to match 3×3; raising the radius doesn't
         * change it.
         */
        @Comment("Mass Break (armorsaurus, megalodon): block radius around each mined block also broken (1 = 3x3).")
        public int massBreakRadius = 1;

        @Comment("Mass Break: build actions per work tick multiplier for its working group (9 = a 3x3 per action).")
        public int massBuildMultiplier = 9;

        /**
         * Mob Capture stops once penCapacity animals are within penRadius of the Pen, so a larger
         * radius can count animals the spider didn't web. Attempts come every 100 ticks, 5
         * seconds.
         */
        @Comment("Mob Capture (black spider): range in blocks the spider searches for passive mobs to web.")
        public double mobCaptureRange = (double)16.0F;

        @Comment("Mob Capture: ticks between capture attempts.")
        public int mobCaptureCooldownTicks = 100;

        @Comment("Mob Capture: radius in blocks around the Pen that counts as inside it.")
        public double penRadius = (double)3.0F;

        @Comment("Mob Capture: most animals already inside a Pen before the spider stops capturing.")
        public int penCapacity = 16;

        /**
         * The travel modes cover different distances, per their descriptions: transport from 32
         * blocks, mounts from 24 blocks, and teleport for job sites 12 to 64 blocks away after a
         * 100-tick (5-second) delay.
         */
        @Comment("Transport (tempest serpent, megalodon, direwolf): distance in blocks to a job site the group is carried across instantly.")
        public double transportMinDistance = (double)32.0F;

        @Comment("Mount (leech/hover lizard, pegacorn, pegasus, megalodon): distance in blocks to a job site the group rides there.")
        public double mountMinDistance = (double)24.0F;

        @Comment("Mount: range in blocks a worker looks for a free group mount.")
        public double mountSearchRange = (double)24.0F;

        @Comment("Teleport (winged cat): closest job site distance in blocks the group teleports to.")
        public double teleportMinDistance = (double)12.0F;

        @Comment("Teleport: farthest job site distance in blocks the group teleports to.")
        public double teleportMaxDistance = (double)64.0F;

        @Comment("Teleport: delay in ticks before the group teleports.")
        public int teleportDelayTicks = 100;

        /**
         * A direwolf group queues up to 3 jobs and moves on after 1200 idle ticks, one minute. Its
         * most common job gets 0.25 extra work speed.
         */
        @Comment("Telepathy (direwolf): jobs a working group can queue up.")
        public int telepathyQueueSize = 3;

        @Comment("Telepathy: ticks a group job has to sit idle before the group moves on to its next queued job.")
        public int telepathyAdvanceIdleTicks = 1200;

        @Comment("Telepathy: work speed bonus of the group's specialized (most common) job.")
        public double telepathySpecialistBonus = (double)0.25F;

        /**
         * 0.5 is a fraction of work speed, halving it underwater unless an Aqua Frog or aquatic
         * member is in the group.
         */
        @Comment("Work speed penalty for mining and building while underwater (removed by an Aqua Frog or aquatic member in the group).")
        public double underwaterWorkPenalty = 0.5;
    }

    /**
     * Nation holds the settings for nation wards, buildings, professions, wars, siege engines and
     * defenses. Many defenses pair a per-unit raid reduction with a cap. The cap divided by the
     * per-unit value gives how many units still count: 4 braziers, 3 pylons, 4 ballistas, 30
     * caltrops blocks.
     */
    public static class Nation extends ManasSubConfig {
        @Comment("Operator wards: chunks of margin around a nation's claims its operators also protect.")
        public int wardMarginChunks = 1;

        /**
         * Ward checks run every 5 ticks, four times a second. The per-check Undine pull of 0.15
         * adds up to 0.6 blocks a second, and the Akash limit of 24 blocks applies per quarter
         * second.
         */
        @Comment("Operator wards: ticks between checks of outsider players inside warded land.")
        public int wardSweepTicks = 5;

        @Comment("Ifrit ward: outsiders can't break or place blocks in the margin, and outsider explosions don't break blocks in claims or margin.")
        public boolean ifritWard = true;

        @Comment("Undine ward: downward pull per check on outsiders in warded water.")
        public double undineSinkSpeed = 0.15;

        /**
         * Amplifiers follow the Minecraft scale, where 0 is level I, so 1 is Slowness II and the
         * sprinting value 4 is Slowness V.
         */
        @Comment("Sylphide ward: Slowness amplifier for outsiders.")
        public int sylphideSlowAmplifier = 1;

        @Comment("Sylphide ward: Slowness amplifier for outsiders while they sprint.")
        public int sylphideSprintSlowAmplifier = 4;

        @Comment("Akash ward: blocks an outsider can move between two checks before it counts as a teleport and is undone.")
        public double akashJumpDistance = (double)24.0F;

        /**
         * orcDisasterHealFactor multiplies outsiders' healing, so 0.5 halves it.
         */
        @Comment("Orc Disaster ward: healing multiplier for outsiders.")
        public double orcDisasterHealFactor = (double)0.5F;

        /**
         * With a state faith, the shrine's values double: 0.16 work speed and 10 Spiritrons a
         * pulse. Pulses come every 100 ticks, 5 seconds.
         */
        @Comment("Shrine: radius in blocks of its work speed blessing.")
        public double shrineRadius = (double)12.0F;

        @Comment("Shrine: work speed bonus for workers near it (doubled for a nation with a state faith).")
        public double shrineWorkBonus = 0.08;

        @Comment("Shrine: Spiritrons (Holy Power) a nation member near one of their nation's shrines regains each pulse (doubled for a nation with a state faith).")
        public int shrineSpiritrons = 5;

        @Comment("Shrine: ticks between Spiritron pulses.")
        public int shrineSpiritronIntervalTicks = 100;

        @Comment("Training Dummy: radius in blocks of its job XP bonus.")
        public double trainingDummyRadius = (double)12.0F;

        @Comment("Training Dummy: job XP bonus for workers near it.")
        public double trainingDummyXpBonus = (double)0.25F;

        /**
         * Daily EP is 150 plus 0.002 of current EP, capped at 1500. A subordinate with 500000 EP
         * gains 150 + 1000 = 1150, and from 675000 EP on, the cap holds.
         */
        @Comment("Training Dummy: flat EP each subordinate gains at the end of a day it trained near a dummy.")
        public double trainingDummyDailyEp = (double)150.0F;

        @Comment("Training Dummy: extra EP at the end of the day, as a fraction of the subordinate's current EP.")
        public double trainingDummyDailyEpFraction = 0.002;

        @Comment("Training Dummy: most EP a subordinate can gain from one day of training.")
        public double trainingDummyDailyEpCap = (double)1500.0F;

        /**
         * Four braziers at 0.05 reach the 0.2 cap; a fifth adds nothing to the reduction.
         */
        @Comment("Watchtower Brazier: fraction of the nightly raid chance removed per brazier.")
        public double brazierRaidReduction = 0.05;

        @Comment("Watchtower Brazier: cap on the raid chance removed by braziers.")
        public double brazierMaxReduction = 0.2;

        @Comment("Watchtower Brazier: whether a nation with a lit brazier is warned of raids ahead of time like Danger Sense.")
        public boolean brazierRaidWarning = true;

        /**
         * Per its description, the kiln craft bonus doubles from 0.25 to 0.5 when a Salamander is
         * near.
         */
        @Comment("Kiln/Forge: radius in blocks of its crafting and smelting bonus.")
        public double kilnRadius = (double)8.0F;

        @Comment("Kiln/Forge: crafting and smelting work speed bonus near it (doubled when a Salamander is near it).")
        public double kilnCraftBonus = (double)0.25F;

        @Comment("Well: radius in blocks of its morale boost.")
        public double wellRadius = (double)12.0F;

        @Comment("Well: morale (work speed) bonus for workers near it.")
        public double wellMoraleBonus = 0.1;

        /**
         * Condition blocks are cached for 100 ticks, so a block placed or removed near a worker
         * can take up to 5 seconds to count.
         */
        @Comment("Condition blocks: ticks a worker's nearby condition blocks are cached.")
        public int conditionBlockCacheTicks = 100;

        @Comment("Academy: radius in blocks around the Academy Lectern students and teacher must stay within.")
        public double academyRadius = (double)10.0F;

        /**
         * A class needs 90 seconds of attendance before speed bonuses and closes after 1.5 times
         * its length. For the default that is 135 seconds, a 45-second margin.
         */
        @Comment("Academy: seconds of attendance a student needs to finish a class (before speed bonuses).")
        public int academyClassSeconds = 90;

        @Comment("Academy: the class closes after this many times its length; students who have not finished by then fail.")
        public double academyGraceFactor = (double)1.5F;

        @Comment("Academy: magicules the teacher spends to open a class.")
        public double academyTeacherMagicules = (double)300.0F;

        @Comment("Academy: seconds before the same teacher can open another class.")
        public int academyTeacherCooldownSeconds = 300;

        @Comment("Academy: learning points a student gains toward the taught skill when they finish a class (Tensura's learning cost is still paid).")
        public double academyLearningPoints = (double)50.0F;

        @Comment("Academy: mastery a student who already knows the taught skill gains for finishing a class.")
        public double academyReviewMastery = (double)2.0F;

        /**
         * Teacher mastery grows 2 per finishing student, up to 10 per class, so the fifth student
         * is the last to add any.
         */
        @Comment("Academy: mastery the teacher gains on the taught skill per student who finished.")
        public double academyTeacherMasteryPerStudent = (double)2.0F;

        @Comment("Academy: most mastery the teacher can gain from one class.")
        public double academyTeacherMasteryMax = (double)10.0F;

        /**
         * With 0, a class can open with no Library Shelf nearby.
         */
        @Comment("Academy: Library Shelves needed near the lectern before a class can open (0 = none).")
        public int academyRequiredShelves = 0;

        @Comment("Academy: whether the nation's subordinates near the lectern attend and learn when a class ends.")
        public boolean academySubordinates = true;

        @Comment("Academy: most subordinates that can attend one class.")
        public int academyMaxSubordinates = 8;

        @Comment("Academy: skill ids that can never be taught at an Academy.")
        public List<String> academyBlacklistedSkills = List.of();

        /**
         * Shelf bonuses shrink from 0.1 by 0.75 each time: 0.1, 0.075, 0.056 and so on. The series
         * tends toward 0.4, below the 0.5 cap, so with defaults plain shelves alone never reach
         * it.
         */
        @Comment("Library Shelf: radius in blocks around the lectern a shelf must be within to help a class.")
        public double shelfRadius = (double)6.0F;

        @Comment("Library Shelf: class speed bonus of the first matching shelf.")
        public double shelfSpeedBonus = 0.1;

        @Comment("Library Shelf: each further matching shelf gives this fraction of the previous one's bonus.")
        public double shelfFalloff = (double)0.75F;

        @Comment("Library Shelf: cap on the class speed bonus from shelves.")
        public double shelfMaxBonus = (double)0.5F;

        @Comment("Library Shelf: a shelf holding the very skill being taught counts this many times.")
        public double shelfExactSkillMultiplier = (double)2.0F;

        /**
         * A class adds 1 Education point plus 0.25 per student who finished, so a class with 4
         * finishers adds 2. At 0.002 per point, the 0.15 bonus cap is reached at 75 points.
         */
        @Comment("Education: points a nation gains per class held.")
        public double educationPerClass = (double)1.0F;

        @Comment("Education: extra points per student who finished the class.")
        public double educationPerStudent = (double)0.25F;

        @Comment("Education: learning point and mastery gain bonus per Education point for members inside their borders.")
        public double educationBonusPerPoint = 0.002;

        @Comment("Education: cap on the learning point and mastery gain bonus.")
        public double educationMaxBonus = 0.15;

        /**
         * Class speed bonuses come from several fields: Mentor 0.15, Grand Mentor 0.3, Scholar 0.2
         * and Library Shelves up to 0.5.
         */
        @Comment("Mentor title: class speed bonus while the teacher's active title is Mentor.")
        public double mentorClassSpeed = 0.15;

        @Comment("Grand Mentor title: class speed bonus while the teacher's active title is Grand Mentor.")
        public double grandMentorClassSpeed = 0.3;

        @Comment("Dojo: radius in blocks around a Dojo Mat that counts as the sparring ground.")
        public double dojoRadius = (double)8.0F;

        @Comment("Dojo: whether members of allied nations may spar in the dojo too.")
        public boolean dojoAllowAllies = true;

        @Comment("Dojo: seconds both fighters are shielded from each other after a spar ends.")
        public int dojoRestSeconds = 5;

        /**
         * Sparring awards are capped at 120 per hour of play, 72000 ticks: one per 600 ticks, or
         * 30 seconds, on average.
         */
        @Comment("Dojo: mastery multiplier for hitting a sparring partner with a battlewill or magic, compared with normal use.")
        public double sparPartnerMasteryMultiplier = (double)2.0F;

        @Comment("Dojo: most bonus mastery awards a player can earn from sparring per hour of play (72000 ticks).")
        public int sparMasteryAwardsPerHour = 120;

        /**
         * Embassy timings are in seconds: 5 of standing still, then 300 (5 minutes) before the
         * same player can travel again, unless a raid waives the wait.
         */
        @Comment("Embassy: seconds a traveller must stand still at the embassy before fast travel.")
        public int embassyChannelSeconds = 5;

        @Comment("Embassy: seconds between fast travels for one player.")
        public int embassyCooldownSeconds = 300;

        @Comment("Embassy: whether the travel cooldown is waived while either nation is being raided.")
        public boolean embassyRaidIgnoresCooldown = true;

        @Comment("Embassy: whether a raid on one nation alerts the online members of every nation it shares an embassy with.")
        public boolean embassyRaidAlerts = true;

        /**
         * guildChangeCooldownMinutes is in minutes, unlike most timings in this section.
         */
        @Comment("Guild Hall: minutes a member must wait before changing profession again.")
        public int guildChangeCooldownMinutes = 60;

        /**
         * Guild shares shrink: the second member adds 0.5 of the full bonus, the third 0.25 and
         * the fourth 0.125. The total factor tends toward 2, equal to guildMaxFactor, which the
         * series approaches but, in exact arithmetic, doesn't pass. The roster is cached for 200
         * ticks, 10 seconds.
         */
        @Comment("Guild Hall: share of the full bonus the second online member of a profession adds.")
        public double guildExtraMemberFactor = (double)0.5F;

        @Comment("Guild Hall: each further member adds this fraction of the previous member's share.")
        public double guildExtraFalloff = (double)0.5F;

        @Comment("Guild Hall: cap on a profession's bonus as a multiple of the single-member bonus.")
        public double guildMaxFactor = (double)2.0F;

        @Comment("Guild Hall: ticks the online profession roster of a nation is cached.")
        public int guildCacheTicks = 200;

        /**
         * Profession values are fractions: 0.25 refunds a quarter of an anvil's level cost, 0.5
         * removes half the break chance, and 0.25 lengthens drunk potions by a quarter.
         */
        @Comment("Smith: crafting work speed bonus for the nation's Craft workers.")
        public double smithCraftBonus = 0.1;

        @Comment("Smith: fraction of an anvil's level cost refunded to members working inside their borders.")
        public double smithAnvilRefund = (double)0.25F;

        @Comment("Smith: fraction of the anvil break chance removed for members inside their borders.")
        public double smithAnvilBreakReduction = (double)0.5F;

        @Comment("Alchemist: extra duration for potions members drink inside their borders.")
        public double alchemistPotionDuration = (double)0.25F;

        @Comment("Scholar: Academy class speed bonus.")
        public double scholarClassSpeed = 0.2;

        @Comment("Scholar: extra Education gained per class.")
        public double scholarEducationBonus = (double)0.5F;

        @Comment("Warden: fraction of the nightly raid chance removed.")
        public double wardenRaidReduction = 0.08;

        @Comment("Warden: work speed bonus for the nation's Patrol workers.")
        public double wardenPatrolBonus = 0.1;

        @Comment("Warden: whether raiders attacking the nation glow so defenders can find them.")
        public boolean wardenRevealRaiders = true;

        @Comment("Merchant: discount on market purchases by the nation's members (the seller is still paid in full).")
        public double merchantDiscount = 0.05;

        /**
         * 6 emeralds an hour is one per 12000 ticks, 10 minutes, while a Merchant is online.
         */
        @Comment("Merchant: emeralds added to the nation coffer per hour (72000 ticks) a Merchant is online.")
        public double merchantCofferPerHour = (double)6.0F;

        /**
         * A claimed block takes 4 + 4 × hardness siege force. A block of hardness 1.5 takes 10, so
         * two Battering Ram hits of 6, 12 in total, exceed it. A portcullis block takes four times
         * its value.
         */
        @Comment("Siege: force a claimed block can take before breaking, before hardness is added.")
        public double siegeBlockBaseHp = (double)4.0F;

        @Comment("Siege: extra force a claimed block can take per point of block hardness.")
        public double siegeHardnessHp = (double)4.0F;

        /**
         * Damage fades after 60 seconds without a siege hit, so a ram hitting every 60 ticks, 3
         * seconds, keeps building damage up.
         */
        @Comment("Siege: seconds without a siege hit before a block's accumulated siege damage fades.")
        public int siegeDamageDecaySeconds = 60;

        @Comment("Siege: whether blocks broken by siege force drop as items.")
        public boolean siegeDropsBlocks = true;

        @Comment("Siege: whether siege weapons also damage unclaimed blocks.")
        public boolean siegeDamagesWilderness = false;

        /**
         * Per its description, ftbAllowMembersToClaim only matters while ftbBlockClaimsInNations
         * is true. ftbMirrorNationClaims stands on its own.
         */
        @Comment("FTB Chunks: refuse FTB Chunks claims inside nation territory.")
        public boolean ftbBlockClaimsInNations = true;

        @Comment("FTB Chunks: when claims inside nations are refused, still let members of that nation claim its chunks in FTB Chunks.")
        public boolean ftbAllowMembersToClaim = false;

        @Comment("FTB Chunks: also claim nation chunks in FTB Chunks under the claiming player's FTB team, and release them when the nation loses the chunk.")
        public boolean ftbMirrorNationClaims = true;

        @Comment("War: whether enemies may open doors and gates in your chunks that border their land.")
        public boolean warEnemiesOpenDoors = false;

        @Comment("War: whether enemies may open containers in your chunks that border their land.")
        public boolean warEnemiesOpenContainers = true;

        /**
         * War timings are in in-game days: 3 days is 72000 ticks at 24000 ticks a day, and the
         * 5-day truce is 120000 ticks. A winning attacker takes 0.25 of the loser's coffer, but a
         * defender who survives takes 0.1 of the attacker's.
         */
        @Comment("War: in-game days the defender must survive to win the war.")
        public double warDurationDays = (double)3.0F;

        @Comment("War: fraction of the loser's coffer paid to the attacker when the attacker completes the objective.")
        public double warTributePercent = (double)0.25F;

        @Comment("War: fraction of the attacker's coffer paid to the defender when the defender survives.")
        public double warDefenseTributePercent = 0.1;

        @Comment("War: in-game days two nations can't declare war on each other after a war is decided.")
        public double warTruceDays = (double)5.0F;

        @Comment("War: blocks around the War Banner an attacker must hold.")
        public double warBannerRadius = (double)8.0F;

        /**
         * Banner and border holds are in minutes, 5 each, or 6000 ticks. Objective alerts go out
         * every 60 seconds.
         */
        @Comment("War: minutes an attacker must hold the War Banner with no defender in range.")
        public double warBannerHoldMinutes = (double)5.0F;

        @Comment("War: minutes an attacker must hold the chosen border chunk with no defender inside.")
        public double warBorderHoldMinutes = (double)5.0F;

        @Comment("War: seconds between objective alerts sent to the defending nation.")
        public int warAlertSeconds = 60;

        /**
         * Dome regeneration spends charge: 2 hit points a second at 0.01 charge each costs 0.02
         * charge a second. Refilling a full 400-point dome from empty takes 200 seconds and 4
         * charge. A shattered dome waits 120 seconds, then comes back at half, 200 points, for 2
         * charge.
         */
        @Comment("Ward Pylon: radius in blocks of the barrier dome.")
        public double pylonDomeRadius = (double)16.0F;

        @Comment("Ward Pylon: hit points of a full dome.")
        public double pylonDomeMaxHp = (double)400.0F;

        @Comment("Ward Pylon: dome hit points regained per second.")
        public double pylonRegenPerSecond = (double)2.0F;

        @Comment("Ward Pylon: crystal charge spent per dome hit point regained.")
        public double pylonChargePerHp = 0.01;

        @Comment("Ward Pylon: fraction of full hit points a shattered dome comes back with.")
        public double pylonRestoreFraction = (double)0.5F;

        @Comment("Ward Pylon: crystal charge spent to raise a shattered dome again.")
        public double pylonRestoreCharge = (double)2.0F;

        @Comment("Ward Pylon: seconds a shattered dome stays down before it can recharge.")
        public int pylonRechargeSeconds = 120;

        @Comment("Ward Pylon: fraction of hit points below which the dome shows cracks.")
        public double pylonCrackFraction = 0.35;

        /**
         * Upkeep is measured in minutes per charge. At 20, the 4-charge buffer keeps a dome
         * powered 80 minutes, a Low crystal adds 20 minutes and a High one 320. 0 disables upkeep.
         */
        @Comment("Ward Pylon: minutes one point of crystal charge keeps the dome powered (0 = no upkeep).")
        public double pylonUpkeepMinutesPerCharge = (double)20.0F;

        @Comment("Ward Pylon: crystal charge a pylon keeps in reserve, pulled from the nation's storehouses.")
        public double pylonChargeBuffer = (double)4.0F;

        @Comment("Ward Pylon: extra regeneration and faster recharge per other active pylon whose dome overlaps.")
        public double pylonOverlapBonus = (double)0.5F;

        @Comment("Ward Pylon: charge given by a Low Quality Magic Crystal.")
        public double pylonLowCrystalCharge = (double)1.0F;

        @Comment("Ward Pylon: charge given by a Medium Quality Magic Crystal.")
        public double pylonMediumCrystalCharge = (double)4.0F;

        @Comment("Ward Pylon: charge given by a High Quality Magic Crystal.")
        public double pylonHighCrystalCharge = (double)16.0F;

        @Comment("Ward Pylon: charge given by a Magic Ore shard.")
        public double pylonMagicOreCharge = (double)0.25F;

        /**
         * Dome damage depends on the source. 100 projectiles at 4 each empty a full dome, and an
         * explosion of radius 4, the size of TNT, costs 48. A Battering Ram hit of 6 force costs
         * 30 after the 5 multiplier, and two Magic Siege Circle beams of 300 exceed the 400
         * points.
         */
        @Comment("Ward Pylon: dome damage taken per outsider projectile stopped.")
        public double pylonProjectileDamage = (double)4.0F;

        @Comment("Ward Pylon: fraction of an outsider's attack from outside the dome that hits the dome instead.")
        public double pylonSpellDamageFactor = (double)1.0F;

        @Comment("Ward Pylon: dome damage per block of explosion radius absorbed.")
        public double pylonExplosionDamagePerRadius = (double)12.0F;

        @Comment("Ward Pylon: multiplier on siege force that strikes the dome.")
        public double pylonSiegeMultiplier = (double)5.0F;

        /**
         * Three pylons at 0.05 reach the 0.15 cap.
         */
        @Comment("Ward Pylon: fraction of the nightly raid chance removed per pylon.")
        public double pylonRaidReduction = 0.05;

        @Comment("Ward Pylon: most raid chance pylons can remove together.")
        public double pylonMaxRaidReduction = 0.15;

        /**
         * Movement is per tick: 0.06 blocks is 1.2 blocks a second, and 2.5 degrees is 50 degrees
         * a second. A hit of 6 force every 60 ticks averages 2 force a second.
         */
        @Comment("Battering Ram: hit points.")
        public double ramMaxHealth = (double)120.0F;

        @Comment("Battering Ram: blocks per tick it rolls when driven.")
        public double ramSpeed = 0.06;

        @Comment("Battering Ram: degrees per tick it turns when driven.")
        public double ramTurnDegrees = (double)2.5F;

        @Comment("Battering Ram: ticks of charging into a block per hit.")
        public int ramHitIntervalTicks = 60;

        @Comment("Battering Ram: siege force of one hit.")
        public double ramForce = (double)6.0F;

        @Comment("Battering Ram: how far a push from a player on foot moves it (1 = like a boat).")
        public double ramPushFactor = 0.25;

        @Comment("Battering Ram: whether a destroyed ram drops its item.")
        public boolean ramDropsItem = false;

        /**
         * Targets must lie 16 to 64 blocks away. Each shot needs a 30-tick (1.5-second) wind-up
         * and a 12-second reload, and up to 8 shots can be held loaded.
         */
        @Comment("Trebuchet: hit points.")
        public double trebuchetMaxHealth = (double)200.0F;

        @Comment("Trebuchet: closest target distance in blocks.")
        public double trebuchetMinRange = (double)16.0F;

        @Comment("Trebuchet: farthest target distance in blocks.")
        public double trebuchetMaxRange = (double)64.0F;

        @Comment("Trebuchet: most shots it can hold loaded.")
        public int trebuchetMaxAmmo = 8;

        @Comment("Trebuchet: ticks of wind-up before the arm swings.")
        public int trebuchetWindupTicks = 30;

        @Comment("Trebuchet: seconds to reload after a shot.")
        public int trebuchetReloadSeconds = 12;

        /**
         * Boulders and fire pots trade force for area. A boulder hits with 10 force over radius
         * 2.5 and deals 18 damage. A fire pot hits with 3 force over radius 3.5, deals 8 damage
         * and burns for 6 seconds.
         */
        @Comment("Trebuchet: siege force of a boulder at the point of impact.")
        public double trebuchetBoulderForce = (double)10.0F;

        @Comment("Trebuchet: block radius of a boulder impact.")
        public double trebuchetBoulderRadius = 2.5;

        @Comment("Trebuchet: damage a boulder deals to creatures at the point of impact.")
        public double trebuchetBoulderDamage = (double)18.0F;

        @Comment("Trebuchet: siege force of a fire pot at the point of impact.")
        public double trebuchetFirePotForce = (double)3.0F;

        @Comment("Trebuchet: block radius of a fire pot impact.")
        public double trebuchetFirePotRadius = 3.5;

        @Comment("Trebuchet: damage a fire pot deals to creatures at the point of impact.")
        public double trebuchetFirePotDamage = (double)8.0F;

        @Comment("Trebuchet: seconds creatures caught by a fire pot burn.")
        public int trebuchetFirePotBurnSeconds = 6;

        @Comment("Trebuchet: whether a destroyed trebuchet drops its item.")
        public boolean trebuchetDropsItem = false;

        /**
         * The Siege Tower is slower and sturdier than the ram: 0.035 blocks a tick (0.7 a second),
         * 1.2 degrees a tick, and 260 hit points against the ram's 120.
         */
        @Comment("Siege Tower: hit points.")
        public double siegeTowerMaxHealth = (double)260.0F;

        @Comment("Siege Tower: blocks per tick it rolls when driven.")
        public double siegeTowerSpeed = 0.035;

        @Comment("Siege Tower: degrees per tick it turns when driven.")
        public double siegeTowerTurnDegrees = 1.2;

        @Comment("Siege Tower: how far a push from a player on foot moves it (1 = like a boat).")
        public double siegeTowerPushFactor = 0.12;

        @Comment("Siege Tower: blocks per tick players climb inside it.")
        public double siegeTowerClimbSpeed = 0.2;

        @Comment("Siege Tower: whether a destroyed tower drops its item.")
        public boolean siegeTowerDropsItem = false;

        /**
         * The 8-second fuse is 160 ticks and defusing takes 40 ticks, 2 seconds, leaving 120 ticks
         * to reach the charge. Block force (30, radius 2.5) and creature damage (12, radius 3) use
         * separate radii.
         */
        @Comment("Sapper Charge: seconds of fuse before it detonates.")
        public int sapperFuseSeconds = 8;

        @Comment("Sapper Charge: siege force at the centre of the blast.")
        public double sapperForce = (double)30.0F;

        @Comment("Sapper Charge: block radius of the siege blast.")
        public double sapperRadius = 2.5;

        @Comment("Sapper Charge: damage dealt to creatures at the centre of the blast.")
        public double sapperEntityDamage = (double)12.0F;

        @Comment("Sapper Charge: radius of the blast that hurts creatures.")
        public double sapperEntityRadius = (double)3.0F;

        @Comment("Sapper Charge: ticks a defender must hold use on a charge to defuse it.")
        public int sapperDefuseTicks = 40;

        @Comment("Sapper Charge: hit points; a charge destroyed before it blows fizzles out.")
        public double sapperMaxHealth = (double)12.0F;

        /**
         * One beam needs 6000 magicules at 300 a second per caster: 20 seconds for one caster, 10
         * for two. An enemy Mana Disruptor drains 150 a second, so a lone caster inside one nets
         * 150 a second and needs 40 seconds.
         */
        @Comment("Magic Siege Circle: hit points.")
        public double siegeCircleMaxHealth = (double)80.0F;

        @Comment("Magic Siege Circle: total magicules that must be channelled for one beam.")
        public double siegeCircleMagicules = (double)6000.0F;

        @Comment("Magic Siege Circle: magicules each channelling caster pours in per second.")
        public double siegeCircleDrainPerSecond = (double)300.0F;

        @Comment("Magic Siege Circle: how far from the circle a caster may stand while channelling.")
        public double siegeCircleCasterRange = (double)6.0F;

        @Comment("Magic Siege Circle: how far the beam reaches.")
        public double siegeCircleRange = (double)64.0F;

        @Comment("Magic Siege Circle: damage the beam deals to a Ward Pylon dome.")
        public double siegeCircleDomeDamage = (double)300.0F;

        @Comment("Magic Siege Circle: siege force of the beam when no dome is in range.")
        public double siegeCircleForce = (double)40.0F;

        @Comment("Magic Siege Circle: block radius of the beam impact when no dome is in range.")
        public double siegeCircleRadius = (double)3.0F;

        @Comment("Magic Siege Circle: damage the beam deals to creatures at the point of impact.")
        public double siegeCircleEntityDamage = (double)20.0F;

        @Comment("Magic Siege Circle: seconds before a circle that fired can be channelled again.")
        public int siegeCircleCooldownSeconds = 30;

        /**
         * With the default false, turrets fire only at foreign players and subordinates who are at
         * war with the nation or raiding it, per the description.
         */
        @Comment("Defenses: whether turrets also fire on foreign players and their subordinates who are neither at war with you nor raiding.")
        public boolean defenseShootNeutralOutsiders = false;

        @Comment("Ballista Turret: blocks it can see and shoot.")
        public double ballistaRange = (double)32.0F;

        @Comment("Ballista Turret: damage of one bolt.")
        public double ballistaDamage = (double)9.0F;

        @Comment("Ballista Turret: damage a bolt deals to an enemy siege engine at war.")
        public double ballistaEngineDamage = (double)18.0F;

        @Comment("Ballista Turret: blocks per tick a bolt flies.")
        public double ballistaBoltSpeed = 2.6;

        /**
         * Each Patrol rank removes 0.25 of the 40-tick reload and 0.4 of the 6-degree spread. Rank
         * 1 fires every 30 ticks with 3.6 degrees of spread, rank 2 every 20 ticks with 1.2
         * degrees. Firing by hand uses its own 20 ticks.
         */
        @Comment("Ballista Turret: ticks between shots of a novice gunner.")
        public int ballistaCooldownTicks = 40;

        @Comment("Ballista Turret: ticks between shots when a player fires it by hand.")
        public int ballistaManualCooldownTicks = 20;

        @Comment("Ballista Turret: fraction of the reload time removed per Patrol rank of the gunner.")
        public double ballistaRankFireRate = 0.25;

        @Comment("Ballista Turret: aim spread in degrees of a novice gunner.")
        public double ballistaSpreadDegrees = (double)6.0F;

        @Comment("Ballista Turret: fraction of the aim spread removed per Patrol rank of the gunner.")
        public double ballistaRankAccuracy = 0.4;

        /**
         * Arrows are pulled 16 at a time from storehouses when the turret runs dry. Four turrets
         * at 0.03 reach the 0.12 raid cap.
         */
        @Comment("Ballista Turret: arrows taken from the storehouses at once when it runs dry.")
        public int ballistaArrowsPerPull = 16;

        @Comment("Ballista Turret: how far away a subordinate can be called to man it.")
        public double ballistaAssignRange = (double)16.0F;

        @Comment("Ballista Turret: fraction of the nightly raid chance removed per turret.")
        public double ballistaRaidReduction = 0.03;

        @Comment("Ballista Turret: most raid chance turrets can remove together.")
        public double ballistaMaxRaidReduction = 0.12;

        @Comment("Arcane Cannon Tower: blocks it can see and shoot.")
        public double cannonRange = (double)28.0F;

        @Comment("Arcane Cannon Tower: damage at the centre of its blast.")
        public double cannonDamage = (double)12.0F;

        @Comment("Arcane Cannon Tower: block radius of its blast.")
        public double cannonBlastRadius = 2.5;

        @Comment("Arcane Cannon Tower: seconds between shots.")
        public double cannonCooldownSeconds = (double)4.0F;

        @Comment("Arcane Cannon Tower: blocks per tick its shot flies.")
        public double cannonShotSpeed = 1.4;

        /**
         * At 0.25 charge per shot, the 2-charge buffer allows 8 shots from reserve. One Medium
         * crystal, worth 4 charge by the Ward Pylon values, pays for 16.
         */
        @Comment("Arcane Cannon Tower: crystal charge spent per shot (crystals give the same charge as for a Ward Pylon).")
        public double cannonChargePerShot = (double)0.25F;

        @Comment("Arcane Cannon Tower: crystal charge it keeps in reserve, pulled from the nation's storehouses.")
        public double cannonChargeBuffer = (double)2.0F;

        @Comment("Arcane Cannon Tower: whether it may read a magic tome kept in a storehouse when its own slot is empty.")
        public boolean cannonReadsStorehouses = true;

        /**
         * The crew bonus adds 0.25 per crew member, up to 2 members, so 0.5 at most. Crew must
         * stand within 3 blocks and know the loaded magic.
         */
        @Comment("Arcane Cannon Tower: extra damage per crew member standing next to it who knows the loaded magic.")
        public double cannonCrewBonus = 0.25;

        @Comment("Arcane Cannon Tower: most crew members that count.")
        public int cannonMaxCrew = 2;

        @Comment("Arcane Cannon Tower: how close a crew member must stand.")
        public double cannonCrewRadius = (double)3.0F;

        @Comment("Arcane Cannon Tower: fraction of the nightly raid chance removed per tower.")
        public double cannonRaidReduction = 0.03;

        @Comment("Arcane Cannon Tower: most raid chance towers can remove together.")
        public double cannonMaxRaidReduction = 0.12;

        /**
         * With a Sylphide or Akash operator, the 16-block radius grows to 24. Three lanterns at
         * 0.02 reach the 0.06 cap.
         */
        @Comment("Spirit Lantern: radius in which hidden outsiders are revealed.")
        public double lanternRadius = (double)16.0F;

        @Comment("Spirit Lantern: radius multiplier while the nation has a Sylphide or Akash operator.")
        public double lanternOperatorMultiplier = 1.5;

        @Comment("Spirit Lantern: seconds of Glowing given to a revealed outsider.")
        public int lanternGlowSeconds = 3;

        @Comment("Spirit Lantern: whether it strips Presence Concealment from outsiders it reveals.")
        public boolean lanternStripConcealment = true;

        @Comment("Spirit Lantern: whether it strips vanilla Invisibility from outsiders it reveals.")
        public boolean lanternStripInvisibility = false;

        @Comment("Spirit Lantern: fraction of the nightly raid chance removed per lantern.")
        public double lanternRaidReduction = 0.02;

        @Comment("Spirit Lantern: most raid chance lanterns can remove together.")
        public double lanternMaxRaidReduction = 0.06;

        /**
         * The horn rests 300 seconds, 5 minutes, between calls, and called subordinates hold for
         * 120. Per the description, a teleport distance of 0 means subordinates always walk, even
         * from the full 160-block range.
         */
        @Comment("Warhorn: seconds before the same horn can be rung again.")
        public int warhornCooldownSeconds = 300;

        @Comment("Warhorn: seconds the called subordinates hold the horn's area.")
        public int warhornSummonSeconds = 120;

        @Comment("Warhorn: blocks from the horn within which subordinates hear the call.")
        public double warhornRange = (double)160.0F;

        @Comment("Warhorn: subordinates farther than this teleport next to the horn instead of walking (0 = always walk).")
        public double warhornTeleportDistance = (double)0.0F;

        @Comment("Warhorn: whether conscripted workers take a weapon from the storehouses when the horn calls them.")
        public boolean warhornArmConscripts = true;

        @Comment("Warhorn: fraction of the nightly raid chance removed per horn.")
        public double warhornRaidReduction = 0.02;

        @Comment("Warhorn: most raid chance horns can remove together.")
        public double warhornMaxRaidReduction = 0.04;

        @Comment("Spike Palisade: damage dealt to an outsider pressing against it.")
        public double palisadeDamage = (double)2.0F;

        @Comment("Spike Palisade: seconds of Slowness given to an outsider pressing against it.")
        public int palisadeSlowSeconds = 2;

        /**
         * Caps for passive barriers need many units: 30 palisade posts at 0.002 reach 0.06, and 30
         * caltrops blocks at 0.001 reach 0.03.
         */
        @Comment("Spike Palisade: fraction of the nightly raid chance removed per palisade post.")
        public double palisadeRaidReduction = 0.002;

        @Comment("Spike Palisade: most raid chance palisades can remove together.")
        public double palisadeMaxRaidReduction = 0.06;

        @Comment("Caltrops: damage dealt to an outsider walking over them.")
        public double caltropsDamage = (double)1.0F;

        /**
         * caltropsSlowFactor is the speed kept, not removed, so 0.4 leaves an outsider 40 percent
         * of its speed.
         */
        @Comment("Caltrops: movement speed an outsider keeps while walking over them.")
        public double caltropsSlowFactor = 0.4;

        @Comment("Caltrops: fraction of the nightly raid chance removed per caltrops block.")
        public double caltropsRaidReduction = 0.001;

        @Comment("Caltrops: most raid chance caltrops can remove together.")
        public double caltropsMaxRaidReduction = 0.03;

        /**
         * A portcullis block takes four times the normal siege force: for a block of hardness 1.5,
         * that is 40 instead of 10. Six blocks at 0.01 reach the 0.06 cap.
         */
        @Comment("Gatehouse Portcullis: multiplier on the siege force a portcullis block can take.")
        public double portcullisSiegeMultiplier = (double)4.0F;

        @Comment("Gatehouse Portcullis: most connected portcullis blocks one pull moves.")
        public int portcullisMaxBlocks = 48;

        @Comment("Gatehouse Portcullis: an open gate slams shut when an enemy at war comes this close.")
        public double portcullisLockRadius = (double)12.0F;

        @Comment("Gatehouse Portcullis: fraction of the nightly raid chance removed per portcullis block.")
        public double portcullisRaidReduction = 0.01;

        @Comment("Gatehouse Portcullis: most raid chance portcullises can remove together.")
        public double portcullisMaxRaidReduction = 0.06;

        /**
         * Shells land 8 to 72 blocks out, 8 seconds apart. Each shell uses one gunpowder and one
         * cobblestone, pulled 8 at a time. At the blast centre, three shells of 45 total 135, more
         * than a 120-point Battering Ram's hit points.
         */
        @Comment("Counter-Battery Mortar: blocks within which it finds enemy siege engines at war.")
        public double mortarRange = (double)72.0F;

        @Comment("Counter-Battery Mortar: closest distance it can lob a shell.")
        public double mortarMinRange = (double)8.0F;

        @Comment("Counter-Battery Mortar: damage a shell deals to an enemy siege engine at the centre of its blast.")
        public double mortarEngineDamage = (double)45.0F;

        @Comment("Counter-Battery Mortar: damage a shell deals to hostile creatures at the centre of its blast.")
        public double mortarDamage = (double)4.0F;

        @Comment("Counter-Battery Mortar: block radius of a shell's blast.")
        public double mortarBlastRadius = (double)2.5F;

        @Comment("Counter-Battery Mortar: seconds between shells.")
        public double mortarCooldownSeconds = (double)8.0F;

        @Comment("Counter-Battery Mortar: shells (one gunpowder and one cobblestone each) taken from the storehouses at once when it runs dry.")
        public int mortarShellsPerPull = 8;

        @Comment("Counter-Battery Mortar: fraction of the nightly raid chance removed per mortar.")
        public double mortarRaidReduction = 0.02;

        @Comment("Counter-Battery Mortar: most raid chance mortars can remove together.")
        public double mortarMaxRaidReduction = 0.06;

        /**
         * Players and subordinates always count as casters, while monsters need 1000 max
         * magicules. Amplifier 0 is Magic Interference level I.
         */
        @Comment("Mana Disruptor: radius in which hostile casters suffer Magic Interference.")
        public double disruptorRadius = (double)20.0F;

        @Comment("Mana Disruptor: monsters need at least this many max magicules to count as casters (players and subordinates always count).")
        public double disruptorCasterMagicules = (double)1000.0F;

        @Comment("Mana Disruptor: amplifier of the Magic Interference it applies (0 = level I).")
        public int disruptorAmplifier = 0;

        /**
         * Charge drains per second for each target. Four jammed casters cost 0.2 a second, so the
         * 4-charge buffer lasts 20 seconds, and draining a circle costs another 0.1 a second.
         */
        @Comment("Mana Disruptor: crystal charge spent per hostile caster jammed, each second.")
        public double disruptorChargePerTarget = 0.05;

        @Comment("Mana Disruptor: magicules drained each second from an enemy Magic Siege Circle inside its radius.")
        public double disruptorCircleDrainPerSecond = (double)150.0F;

        @Comment("Mana Disruptor: crystal charge spent per enemy Magic Siege Circle drained, each second.")
        public double disruptorChargePerCircle = 0.1;

        @Comment("Mana Disruptor: crystal charge it keeps in reserve, pulled from the nation's storehouses.")
        public double disruptorChargeBuffer = (double)4.0F;

        @Comment("Mana Disruptor: fraction of the nightly raid chance removed per disruptor.")
        public double disruptorRaidReduction = 0.02;

        @Comment("Mana Disruptor: most raid chance disruptors can remove together.")
        public double disruptorMaxRaidReduction = 0.04;

        /**
         * 32768 is 32 × 32 × 32, so a 64 × 32 × 16 wall also fits, while 64 × 64 × 16 (65536)
         * doesn't.
         */
        @Comment("Wall Snapshot: most blocks (width x height x depth) one snapshot may cover.")
        public int snapshotMaxVolume = 32768;

        @Comment("Wall Snapshot: most snapshots a nation can keep.")
        public int snapshotMaxPerNation = 8;

        /**
         * Per its description, the mason's rank and working conditions raise this base of 2 blocks
         * per step.
         */
        @Comment("Repair Masons: blocks a mason may restore per work step before its rank and working conditions speed it up.")
        public int masonBlocksPerStep = 2;
    }
}
