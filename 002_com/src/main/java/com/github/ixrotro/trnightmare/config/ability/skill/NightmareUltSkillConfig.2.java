package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

public class NightmareUltSkillConfig extends SplitSkillConfig {

    public static abstract  class Default extends UltMastery {
        /**
         * Package-private constructor, so only classes in this package can subclass Default.
         */
        Default() {}

        /**
         * Each skill returns its own mpAcquirement field, so the config value is what this
         * reports.
         */
        public abstract double mpAcquirementCost();

        /**
         * Backed by each skill's enableUltimateEvolution field, except in SyntheticMammon.
         */
        public abstract boolean enableUltimateEvolution();
    }

    /**
     * Field initializers are only starting values. The fields are public and non-final, so they
     * can be reassigned after construction; read them when used instead of caching them.
     */
    public Satanael Satanael = new Satanael();

    public static class Satanael extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("Magicule cost required to acquire Satanael")
        public double mpAcquirement = 1500000.0;

        /**
         * Both defaults are 15, so a Stampede at exactly the minimum level spends every Rampage
         * level, leaving 0.
         */
        @Comment("Stampede: minimum Rampage level required to prevent death")
        public int stampedeMinLevel = 15;

        @Comment("Stampede: Rampage levels consumed when death is prevented")
        public int stampedeCost = 15;

        /**
         * Chances here are fractions of 1: 0.25 is one in four.
         */
        @Comment("Stampede: chance of losing control and entering Berserk Takeover")
        public double stampedeTakeoverChance = 0.25;

        /**
         * Ticks: 600 is 30 seconds at Minecraft's 20 ticks per second. stampedeCooldown below is
         * in seconds instead.
         */
        @Comment("Stampede: duration of Berserk Takeover in ticks")
        public int stampedeTakeoverDuration = 600;

        @Comment("Stampede: whether Berserk Takeover allows friendly fire")
        public boolean stampedeFriendlyFire = true;

        @Comment("Anger Point: chance to gain Rampage when taking damage")
        public double angerPointChance = 0.15;

        /**
         * Capped at 10, half of maxRampage, so Anger Point alone stops below the Rampage level 20
         * required for Wrath → Satanael.
         */
        @Comment("Anger Point: maximum Rampage level this passive can grant")
        public int angerPointMaxRampage = 10;

        @Comment("Reactor: MP gain per activation (base)")
        public double reactorMpGainBase = 0.04;

        @Comment("Reactor: MP gain per activation (mastery)")
        public double reactorMpGainMastery = 0.06;

        @Comment("Reactor: chance to add Rampage per activation")
        public double reactorRampageChance = 0.05;

        @Comment("Reactor: chance to add Rampage when MP exceeds natural maximum")
        public double reactorOverflowChance = 0.1;

        @Comment("Reactor: Rampage duration added per activation (base)")
        public int reactorDurationBase = 1200;

        @Comment("Reactor: Rampage duration added per activation (mastery)")
        public int reactorDurationMastery = 2400;

        /**
         * If output starts at 100%, one step gives 90%, which is not below the threshold of 90.
         * The second step, to 80%, is.
         */
        @Comment("Output Control: percent changed per scroll step")
        public int outputStepPercent = 10;

        @Comment("Output Control: threshold below which Rampage is replaced with Reactor effect")
        public int outputThreshold = 90;

        /**
         * Scales with Rampage level: 20 levels (maxRampage) give 60 armor, 30 levels
         * (maxRampageMastery) give 90.
         */
        @Comment("Reactor Effect: armor bonus per Rampage level")
        public double reactorArmor = 3.0;

        /**
         * 20 levels give 300 attack damage, 30 give 450.
         */
        @Comment("Reactor Effect: attack damage bonus per Rampage level")
        public double reactorAttack = 15.0;

        @Comment("Reactor Effect: attack speed bonus per Rampage level")
        public double reactorAttackSpeed = 0.01;

        @Comment("Reactor Effect: movement speed bonus per Rampage level")
        public double reactorSpeed = 0.005;

        @Comment("Reactor Effect: swim speed bonus per Rampage level")
        public double reactorSwimSpeed = 0.005;

        /**
         * 20 levels give 1.0 and 30 give 1.5. Minecraft's knockback resistance attribute tops out
         * at 1.0.
         */
        @Comment("Reactor Effect: knockback resistance per Rampage level")
        public double reactorKnockbackResist = 0.05;

        @Comment("Maximum Rampage level Satanael can reach without mastery")
        public int maxRampage = 20;

        @Comment("Maximum Rampage level Satanael can reach with mastery")
        public int maxRampageMastery = 30;

        @Comment("Duration (in ticks) of Rampage when first applied by Anger Point.")
        public int angerPointDuration = 200;

        /**
         * Seconds: 300 is five minutes, unlike the tick-based durations above.
         */
        @Comment("Cooldown (in seconds) before Stampede can trigger again.")
        public int stampedeCooldown = 300;

        @Comment("Whether Satanael evolution is allowed. If false, Wrath cannot evolve into Satanael.")
        public boolean enableUltimateEvolution = true;

        /**
         * Holds the required Rampage level. The default 20 equals maxRampage, so it is reachable
         * without mastery.
         */
        @Comment("Wrath → Satanael: required Rampage level")
        public int SatanaelHeroCount = 20;

        /**
         * A percent on a 0–100 scale, not a fraction like the chance fields: 40.0 means below 40%
         * HP.
         */
        @Comment("Wrath → Satanael: HP percent threshold (e.g., 40 = below 40%)")
        public double satanaelHP = 40.0;

        @Comment("Wrath → Satanael: required mob kills")
        public int satanaelMobKills = 500;

    }

    public Mammon Mammon = new Mammon();

    public static class Mammon extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Mammon.")
        public double mpAcquirement = 1250000.0;

        @Comment("Magicule cost of Control Heart.")
        public double magiculeCostControlHeart = 5000.0;

        @Comment("Magicule cost of Feed Desire.")
        public double magiculeCostFeedDesire = 100.0;

        @Comment("Magicule cost of Manifestation.")
        public double magiculeCostManifestation = 2500.0;

        @Comment("Magicule cost of Mammon Flare.")
        public double magiculeCostFlare = 25000.0;

        @Comment("Magicule cost of Death Wish.")
        public double magiculeCostDeathWish = 100000.0;

        @Comment("Magicule cost of Skill Steal.")
        public double magiculeCostSkillSteal = 1850000.0;

        /**
         * Seconds, while skillStealCooldown below is in ticks.
         */
        @Comment("Cooldown of Mammon Flare in seconds.")
        public int flareCooldown = 20;

        @Comment("Cooldown of Mammon Flare in seconds when mastered.")
        public int flareCooldownMastered = 10;

        /**
         * 1,200 ticks is 60 seconds.
         */
        @Comment("Cooldown of Skill Steal (in ticks).")
        public int skillStealCooldown = 1200;

        @Comment("Amount of Barrier Points stolen per hit by Absorb Life.")
        public double absorbLifeBarrierSteal = 1.0;

        /**
         * 12,000 ticks is 10 minutes.
         */
        @Comment("Time (in ticks) required to analyze a stolen skill.")
        public int skillStealAnalysisTime = 12000;

        @Comment("Desire cost to steal a Common skill.")
        public int desireCostCommon = 5;

        @Comment("Desire cost to steal an Extra skill.")
        public int desireCostExtra = 40;

        @Comment("Desire cost to steal an Intrinsic skill.")
        public int desireCostIntrinsic = 15;

        @Comment("Desire cost to steal a Resistance skill.")
        public int desireCostResistance = 30;

        @Comment("Desire cost to steal a Unique skill.")
        public int desireCostUnique = 5000;

        @Comment("Desire cost to steal an Ultimate skill.")
        public int desireCostUltimate = 10000;

        @Comment("The Villager Trades to gather the Desire for Mammon.")
        public int mammonVillagerTrades = 100;

        @Comment("The amount of raids to win to collect Desire for Mammon")
        public int mammonRaidVictories = 10;

        @Comment("The Gold Blocks used as material for Greed's Desire to become Mammon.")
        public int mammonGoldBlocks = 7;

        /**
         * List.of gives an unmodifiable list that rejects null elements, so change IDs here or
         * replace the whole list. Entries use the modid:skill_name form.
         */
        @Comment("Skill IDs that Mammon cannot copy or steal.")
        public List<String> skillTheftBlacklist = List.of(
            "trnightmare:nodens",
            "trnightmare:azathoth",
            "trnightmare:zehirete",
            "trnightmare:shub_niggurath",
            "trnightmare:cthulhu",
            "trnightmare:cthugha",
            "trnightmare:nyarlathotep",
            "trnightmare:true_hero",
            "trnightmare:astaroth",
            "trnightmare:surya",
            "trnightmare:hamiel",
            "trnightmare:abaddon",
            "trnightmare:belial",
            "trnightmare:samael",
            "trnightmare:deal_maker",
            "trnightmare:carnation",
            "trnightmare:designer",
            "trnightmare:tempter",
            "tensura:gourmet",
            "tensura:guardian",
            "tensura:seeker",
            "tensura:analyst",
            "trnightmare:stasis",
            "tensura:envy",
            "trnightmare:dominator",
            "trnightmare:cessation",
            "trnightmare:dark_blessing",
            "trnightmare:durability",
            "trnightmare:earth_blessing",
            "trnightmare:fire_blessing",
            "trnightmare:food_lover",
            "trnightmare:gathering_spirits_blessing",
            "trnightmare:critical_blessing",
            "trnightmare:holy_blessing",
            "trnightmare:judgement_blessing",
            "trnightmare:lakes_blessing",
            "trnightmare:light_blessing",
            "trnightmare:sandplay_blessing",
            "trnightmare:shedding_blood_blessing",
            "trnightmare:sky_enjoyer",
            "trnightmare:time_blessing",
            "trnightmare:unarmed_combat_blessing",
            "trnightmare:water_blessing",
            "trnightmare:wind_blessing",
            "trnightmare:fortitude_blessing",
            "trnightmare:wind_evasion",
            "trnightmare:wind_reading",
            "trnightmare:sword_saint",
            "trnightmare:phoenix",
            "trnightmare:insensitivity",
            "trnightmare:deal_maker",
            "trnightmare:devil_host"
        );

        /**
         * A separate field from mpAcquirement, though both default to 1,250,000; changing one
         * leaves the other as it is.
         */
        @Comment("Magicules required to evolve Greed into Mammon.")
        public double mammonMP = 1250000.0;

        @Comment("Whether Mammon evolution is allowed.")
        public boolean enableUltimateEvolution = true;


    }

    public SyntheticMammon SyntheticMammon = new SyntheticMammon();

    public static class SyntheticMammon extends Default {
        /**
         * Always returns true. Unlike the other skills, this class has no enableUltimateEvolution
         * field, so config cannot switch its evolution off.
         */
        @Override
        public boolean enableUltimateEvolution() {
            return true;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Synthetic Mammon.")
        public double mpAcquirement = 2500000.0;

        @Comment("Magicule cost of Overwrite Loyalty.")
        public double overwriteLoyaltyCost = 50000.0;

        /**
         * Seconds: 300 is five minutes.
         */
        @Comment("Duration of Overwrite Loyalty in seconds.")
        public int overwriteLoyaltySeconds = 300;

        @Comment("Cooldown of Overwrite Loyalty in seconds.")
        public int overwriteLoyaltyCooldown = 10;

        /**
         * The comparison is strict. For an owner at 100,000 EP, targets must be under 80,000 EP,
         * under 50,000 with Spiritual Attack Resistance, and under 25,000 with Nullification.
         */
        @Comment("EP threshold for Overwrite Loyalty (targetEP < ownerEP * threshold).")
        public double overwriteLoyaltyEpRatio = 0.8;

        @Comment("EP threshold for Overwrite Loyalty on targets with Spiritual Attack Resistance.")
        public double overwriteLoyaltyResistanceEpRatio = 0.5;

        @Comment("EP threshold for Overwrite Loyalty on targets with Spiritual Attack Nullification.")
        public double overwriteLoyaltyNullificationEpRatio = 0.25;

        @Comment("Magicule cost of Soul Plunder.")
        public double soulPlunderCost = 25000.0;

        @Comment("Cooldown of Soul Plunder in seconds.")
        public int soulPlunderCooldown = 5;

        @Comment("Percent SHP Soul Plunder removes from subordinates with Spiritual Attack Resistance.")
        public double soulPlunderResistanceFraction = 0.5;

        @Comment("Percent SHP Soul Plunder removes from subordinates with Spiritual Attack Nullification.")
        public double soulPlunderNullificationFraction = 0.25;

        @Comment("Magicule cost of stealing an Intrinsic skill.")
        public double stealIntrinsicCost = 1500.0;

        @Comment("Cooldown of stealing an Intrinsic skill in seconds.")
        public int stealIntrinsicCooldown = 5;

        @Comment("Magicule cost of stealing a Common skill.")
        public double stealCommonCost = 3000.0;

        @Comment("Cooldown of stealing a Common skill in seconds.")
        public int stealCommonCooldown = 8;

        @Comment("Magicule cost of stealing an Extra skill.")
        public double stealExtraCost = 5000.0;

        @Comment("Cooldown of stealing an Extra skill in seconds.")
        public int stealExtraCooldown = 10;

        /**
         * When true, an Ultimate whose own acquisition cost is 1,500,000 costs 2,500,000 +
         * 1,500,000 = 4,000,000 Magicules to steal.
         */
        @Comment("Whether stealing a Unique or Ultimate skill also costs that skill's own acquisition Magicules, on top of the costs below.")
        public boolean stealAddsSkillCost = true;

        @Comment("Magicule cost of stealing a Unique skill, before the skill's own acquisition cost.")
        public double stealUniqueCost = 150000.0;

        @Comment("Cooldown of stealing a Unique skill in seconds.")
        public int stealUniqueCooldown = 600;

        @Comment("Magicule cost of stealing an Ultimate skill.")
        public double stealUltimateCost = 2500000.0;

        @Comment("Cooldown of stealing an Ultimate skill in seconds.")
        public int stealUltimateCooldown = 2400;

        @Comment("Magicule cost of Steal Life.")
        public double stealLifeCost = 50000.0;

        @Comment("Cooldown of Steal Life in seconds.")
        public int stealLifeCooldown = 30;

        /**
         * For an owner at 100,000 EP, Steal Life kills below 50,000 EP normally and below 75,000
         * while Anti Skill is active. Otherwise it deals stealLifeSpiritualDamage (3,000 SHP).
         */
        @Comment("EP threshold for Steal Life to kill (targetEP < ownerEP * threshold).")
        public double stealLifeEpRatio = 0.5;

        @Comment("EP threshold for Steal Life to kill while Anti Skill is active.")
        public double stealLifeAntiSkillEpRatio = 0.75;

        @Comment("The SHP Damage of Steal Life when it fails to kill.")
        public double stealLifeSpiritualDamage = 3000.0;

        /**
         * Separate from Mammon's skillTheftBlacklist. An ID blocked in one list is not blocked
         * here unless it is listed again.
         */
        @Comment("Skill IDs that Synthetic Mammon cannot steal. Format: modid:skill_name")
        public List<String> stealBlacklist = List.of(
            "tensura:great_sage",
            "tensura:infinity_prison",
            "tensura:unyielding",
            "tensura:pride",
            "tensura:wrath",
            "tensura:greed",
            "tensura:envy",
            "tensura:gluttony",
            "tensura:sloth",
            "tensura:lust",
            "trnightmare:dominator",
            "trnightmare:saint",
            "trnightmare:stasis",
            "trnightmare:cadence",
            "trnightmare:uriel_lord_of_oath",
            "trnightmare:uriel_lord_of_vow",
            "trnightmare:michael",
            "trnightmare:raphael_knowledge",
            "trnightmare:raphael_wisdom",
            "trnightmare:sariel",
            "trnightmare:metatron",
            "trnightmare:raguel",
            "trnightmare:gabriel",
            "trnightmare:lucifer",
            "trnightmare:satanael",
            "trnightmare:mammon",
            "trnightmare:synthetic_mammon",
            "trnightmare:leviathan",
            "trnightmare:beelzebuth",
            "trnightmare:belphegor",
            "trnightmare:asmodeus",
            "trnightmare:cthugha",
            "trnightmare:cthulhu"
        );
    }

    public Leviathan Leviathan = new Leviathan();

    public static class Leviathan extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Leviathan.")
        public double mpAcquirement = 1500000.0;

        @Comment("Magicule cost per purge attempt while Envious Fortune is active.")
        public double fortunePurgeCost = 1000.0;

        @Comment("Luck level granted while Envious Fortune is toggled on.")
        public int fortuneLuckLevel = 5;

        /**
         * Effect IDs in namespace:path form, held in an unmodifiable List.of list.
         */
        @Comment("List of effect IDs that Envious Fortune will purge or block.")
        public List<String> LeviathanEffectPurge = List.of(
            "minecraft:slowness",
            "minecraft:mining_fatigue",
            "minecraft:instant_damage",
            "minecraft:nausea",
            "minecraft:blindness",
            "minecraft:hunger",
            "minecraft:weakness",
            "minecraft:poison",
            "minecraft:wither",
            "minecraft:unluck",
            "minecraft:bad_omen",
            "minecraft:darkness"
        );

        @Comment("Magicule cost of Power Siphon.")
        public double costPowerSiphon = 25000.0;

        @Comment("Cooldown of Power Siphon (unmastered).")
        public int powerSiphonCooldown = 60;

        @Comment("Cooldown of Power Siphon (mastered).")
        public int powerSiphonCooldownMastered = 30;

        @Comment("Power Siphon drain factor relative to Absorption.")
        public double powerSiphonFactor = 0.25;

        @Comment("Ratio of Aura drained by Power Siphon.")
        public double powerSiphonAuraRatio = 0.5;

        @Comment("Ratio of Magicules drained by Power Siphon.")
        public double powerSiphonMagiculeRatio = 0.5;

        @Comment("Ratio of drained energy returned to the user.")
        public double powerSiphonReturnRatio = 0.25;

        @Comment("Duration of Slow Heal applied by Power Siphon.")
        public int powerSiphonSlowHealDuration = 200;

        @Comment("Level of Slow Heal applied by Power Siphon.")
        public int powerSiphonSlowHealLevel = 1;

        @Comment("Magicule cost of Festival.")
        public double costFestival = 150000.0;

        @Comment("Radius of Festival's AoE.")
        public double festivalRadius = 60.0;

        @Comment("MP % required to resist Festival (unmastered).")
        public double festivalResistNormal = 0.6;

        @Comment("MP % required to resist Festival (mastered).")
        public double festivalResistMastered = 0.8;

        @Comment("Duration of Festival's applied effects.")
        public int festivalDuration = 200;

        @Comment("Fragility level applied by Festival.")
        public int festivalFragilityLevel = 1;

        @Comment("Paralysis level applied by Festival.")
        public int festivalParalysisLevel = 1;

        @Comment("Chill level applied by Festival.")
        public int festivalChillLevel = 1;

        @Comment("Slow Heal level applied by Festival.")
        public int festivalSlowHealLevel = 1;

        /**
         * Zero by default, so Dragon Festival costs no Magicules unless configured.
         */
        @Comment("Magicule cost of Dragon Festival.")
        public double costDragonFestival = 0.0;

        @Comment("Radius of Dragon Festival's AoE.")
        public double dragonFestivalRadius = 20.0;

        @Comment("Maximum Resistance level the user can gain.")
        public int dragonFestivalMaxResistance = 5;

        @Comment("Unluck level applied (unmastered).")
        public int dragonFestivalUnluckNormal = 1;

        @Comment("Unluck level applied (mastered).")
        public int dragonFestivalUnluckMastered = 2;

        @Comment("Duration of Dragon Festival effects.")
        public int dragonFestivalDuration = 200;

        @Comment("Cooldown of Dragon Festival (unmastered).")
        public int dragonFestivalCooldown = 10;

        @Comment("Cooldown of Dragon Festival (mastered).")
        public int dragonFestivalCooldownMastered = 10;

        @Comment("Magicule cost of Inferior.")
        public double costInferior = 15000.0;

        @Comment("Duration of Inferior (unmastered).")
        public int inferiorDuration = 1200;

        @Comment("Duration of Inferior (mastered).")
        public int inferiorDurationMastered = 2000;

        @Comment("Damage cap while Inferior is active (unmastered).")
        public double inferiorDamageCap = 1000.0;

        @Comment("Damage cap while Inferior is active (mastered).")
        public double inferiorDamageCapMastered = 1000.0;

        @Comment("Flat Attack Damage bonus while Inferior is active (unmastered).")
        public double inferiorAttackBonus = 8.0;

        @Comment("Flat Attack Damage bonus while Inferior is active (mastered).")
        public double inferiorAttackBonusMastered = 12.0;

        @Comment("Flat Armor bonus while Inferior is active (unmastered).")
        public double inferiorArmorBonus = 8.0;

        @Comment("Flat Armor bonus while Inferior is active (mastered).")
        public double inferiorArmorBonusMastered = 12.0;

        @Comment("Cooldown of Inferior (unmastered).")
        public int inferiorCooldown = 240;

        @Comment("Cooldown of Inferior (mastered).")
        public int inferiorCooldownMastered = 240;

        @Comment("Magicule cost of Crushing Jealousy.")
        public double costCrushingJealousy = 150.0;

        @Comment("Duration of Envied effect applied by Crushing Jealousy.")
        public int enviedDuration = 200;

        @Comment("Maximum Magicule drained when Envied triggers.")
        public double enviedDrainMax = 500.0;

        @Comment("Duration of Stolen Luck effect.")
        public int stolenLuckDuration = 200;

        @Comment("Level of Stolen Luck effect.")
        public int stolenLuckLevel = 1;

        /**
         * A float, unlike the double chances elsewhere; 0.15 is a 15% chance per hit.
         */
        @Comment("Chance for Serpent's Jealousy to trigger on hit.")
        public float serpentSiphonChance = 0.15f;

        @Comment("Minimum Magicule drained by Serpent's Jealousy.")
        public double serpentSiphonMin = 50.0;

        @Comment("Maximum Magicule drained by Serpent's Jealousy.")
        public double serpentSiphonMax = 150.0;

        /**
         * A separate field from mpAcquirement, though both default to 1,500,000.
         */
        @Comment("Magicules required to evolve Envy into Leviathan.")
        public double leviathanMP = 1500000.0;

        @Comment("Whether Leviathan evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        /**
         * Holds the number of Raid wins required, 5 by default.
         */
        @Comment("Leviathan evolution: required Raid Wins")
        public int leviathanHeroCount = 5;
    }

    public Raphael Raphael = new Raphael();

}
