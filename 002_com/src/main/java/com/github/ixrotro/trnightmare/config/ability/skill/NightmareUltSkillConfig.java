package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

/**
 * Config for the Nightmare ultimate skills. folder() and getFileName() return different paths
 * ("nightmare_ultimate" and "nightmare_ult"), so each must be edited on its own.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {
    @Override
    protected String folder() {
        return "nightmare/ability/skill/nightmare_ultimate";
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_ult";
    }

    /**
     * Per-category mastery caps as plain ints, with no bounds check in this class.
     */
    public static class UltMastery extends ManasSubConfig {        @Comment("The max amount of mastery points for Sin Ultimate Skills.")
        public int masterySinUlt = 15000;
        @Comment("The max amount of mastery points for Virtue Ultimate Skills.")
        public int masteryVirtueUlt = 25000;
        @Comment("The max amount of mastery points for Angelic Ultimate Skills.")
        public int masteryAngelicUlt = 5000;
        @Comment("The max amount of mastery points for Demonic Ultimate Skills.")
        public int masteryDemonicUlt = 5000;
        @Comment("The max amount of mastery points for God Ultimate Skills.")
        public int masteryGodUlt = 50000;
        @Comment("The max amount of mastery points for King Ultimate Skills.")
        public int masteryKingUlt = 35000;
        @Comment("The max amount of mastery points for Generic Ultimate Skills.")
        public int masteryGenericUlt = 5000;
    }

    /**
     * Shared shape for every per-skill section. Callers can read the evolution switch and
     * acquisition cost through these two accessors without knowing the concrete section. Because
     * it extends UltMastery, each section also carries its own seven mastery caps, independent of
     * ultMasteryConfig.
     */
    public abstract static class Default extends UltMastery {
        /**
         * Package-private, so only classes in this package can subclass Default.
         */
        Default() {}

        public abstract boolean enableUltimateEvolution();
        public abstract double mpAcquirementCost();
    }

    /**
     * Category-wide mastery caps. Each skill section keeps a separate set inherited through
     * Default, and nothing here keeps the two in step.
     */
    public UltMastery ultMasteryConfig = new UltMastery();
    /**
     * The field has the same name as its nested class. Inside this class, a bare AsrielDreemurr
     * used in an expression resolves to this field, not the type, so static access to the class
     * needs NightmareUltSkillConfig.AsrielDreemurr. The same holds for Asmodeus, Livyatan, Lilith,
     * Lucifer, AstralLight and AkashicRecords below.
     */
    public AsrielDreemurr AsrielDreemurr = new AsrielDreemurr();

    /**
     * Units are mixed in this section. Chaos Saber cooldown, debuff and Fire Magic duration are in
     * ticks, while ability cooldowns and the hit penalty are in seconds.
     */
    public static class AsrielDreemurr extends Default {
        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Whether Asriel Dreemurr can be obtained naturally")
        public boolean enableUltimateEvolution = true;
        @Comment("The max magicules consumed to evolve Plant into Asriel Dreemurr.")
        public double mpAcquirement = 5000000;
        @Comment("Majin kills required to evolve Plant into Asriel Dreemurr.")
        public int requiredMajinKills = 250;
        /**
         * One Chaos Saber volley at the defaults is 5 stars × 40 = 200 Gravity Damage, with one
         * volley per 20 ticks.
         */
        @Comment("The amount of stars in each volley of Chaos Saber.")
        public int chaosSaberStarCount = 5;
        @Comment("The Gravity Damage of each star of Chaos Saber.")
        public float chaosSaberStarDamage = 40;
        @Comment("The Cooldown of Chaos Saber's volleys in ticks.")
        public int chaosSaberStarCooldownTicks = 20;
        @Comment("The Cost of Awaken.")
        public double awakenMagiculeCost = 100000;
        @Comment("The EP multiplier while awakened.")
        public double awakenEpMultiplier = 8;
        /**
         * 600 ticks is 30 seconds at 20 ticks per second.
         */
        @Comment("The duration of Spiritual Anti-Heal and Necrosis while awakened in ticks.")
        public int attackDebuffTicks = 600;
        @Comment("The radius of the boss bar and music while awakened in blocks.")
        public double presenceRadius = 50;
        @Comment("The Cost of Fire Magic.")
        public double fireMagicMagiculeCost = 20000;
        @Comment("The Cooldown of Fire Magic in seconds.")
        public int fireMagicCooldownSeconds = 12;
        @Comment("The Flame Damage of each fireball of Fire Magic.")
        public float fireMagicDamage = 100;
        @Comment("The amount of fireballs of Fire Magic.")
        public int fireMagicFireballs = 100;
        @Comment("The duration of Fire Magic in ticks.")
        public int fireMagicDurationTicks = 200;
        @Comment("The radius of Fire Magic in blocks.")
        public double fireMagicRadius = 16;
        @Comment("The explosion radius of each fireball of Fire Magic.")
        public double fireMagicBlastRadius = 2.5;
        @Comment("The Cost of Star Blazing.")
        public double starBlazingMagiculeCost = 20000;
        @Comment("The Cooldown of Star Blazing in seconds.")
        public int starBlazingCooldownSeconds = 8;
        @Comment("The Gravity Damage of each star of Star Blazing.")
        public float starBlazingDamage = 100;
        /**
         * At the defaults, 15 stars each shatter into 6, giving 90 smaller stars.
         */
        @Comment("The amount of stars of Star Blazing.")
        public int starBlazingStars = 15;
        @Comment("The impact radius of each star of Star Blazing.")
        public double starBlazingBlastRadius = 2.5;
        @Comment("The amount of smaller stars each star of Star Blazing shatters into.")
        public int starBlazingShards = 6;
        @Comment("The Gravity Damage of each smaller star of Star Blazing.")
        public float starBlazingShardDamage = 75;
        @Comment("The impact radius of each smaller star of Star Blazing.")
        public double starBlazingShardBlastRadius = 1.5;
        @Comment("The Cost of Shocker Breaker.")
        public double shockerBreakerMagiculeCost = 30000;
        @Comment("The Cooldown of Shocker Breaker in seconds.")
        public int shockerBreakerCooldownSeconds = 15;
        @Comment("The Lightning Damage of each bolt of Shocker Breaker.")
        public float shockerBreakerBoltDamage = 200;
        @Comment("The Lightning Damage of the final bolt of Shocker Breaker.")
        public float shockerBreakerFinalDamage = 400;
        /**
         * At the defaults, 3 waves × 6 bolts gives 18 regular bolts at 200 each, 3,600 Lightning
         * Damage before the 400 final bolt.
         */
        @Comment("The amount of waves of Shocker Breaker.")
        public int shockerBreakerWaves = 3;
        @Comment("The amount of bolts per wave of Shocker Breaker.")
        public int shockerBreakerBoltsPerWave = 6;
        @Comment("The radius of Shocker Breaker in blocks.")
        public double shockerBreakerRadius = 10;
        @Comment("The form drain multiplier while Angel of Death or Hyperbeam is held.")
        public int hyperDeathHeldBurnRate = 5;
        @Comment("Seconds taken off the form when Asriel is hit.")
        public int hitTimePenaltySeconds = 10;
        @Comment("The Cooldown of the hit penalty in seconds.")
        public int hitTimePenaltyCooldownSeconds = 3;
    }

    public Asmodeus Asmodeus = new Asmodeus();

    public static class Asmodeus extends Default {

        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("The Cost for the Ultimate Skill: Asmodeus.")
        public double mpAcquirement = 1200000;
        @Comment("The Cost of Re-Birth.")
        public double magiculeCostRebirth = 0;
        @Comment("The Cost of Seduction.")
        public double magiculeCostSeduction = 750;
        @Comment("The Cost of Embracing Drain.")
        public double magiculeCostEmbracingDrain = 500;
        @Comment("The Cost of Arousal.")
        public double magiculeCostArousal = 2500;
        @Comment("The Cost of Death Blessing.")
        public double magiculeCostDeathBlessing = 25000;
        @Comment("The Cost of Memory End Requiem.")
        public double magiculeCostMemoryEndRequiem = 125000;

        @Comment("The Cooldown of Re-Birth.")
        public int cooldownRebirth = 0;
        @Comment("The Cooldown of Seduction.")
        public int cooldownSeduction = 40;
        @Comment("The Cooldown of Embracing Drain.")
        public int cooldownEmbracingDrain = 60;
        @Comment("The Cooldown of Arousal.")
        public int cooldownArousal = 10;
        @Comment("The Cooldown for Death Blessing.")
        public int cooldownDeathBlessing = 60;
        @Comment("The Cooldown for Memory End Requiem.")
        public int cooldownMemoryEndRequiem = 3;


        @Comment("The Lifesteal Percentage of Asmodeus' Consumption.")
        public double consumptionHealPercent = 10;

        @Comment("The EP Threshold to that Asmodeus is immune to Draining.")
        public double slfImmunityThreshold = 0.75;
        @Comment("The amount of Drain Reduction that Asmodeus has..")
        public double slfReductionFactor = 0.5;
        @Comment("The option to turn off Asmodeus' Drain Immunity.")
        public boolean slfCancelBelowThreshold = true;
        @Comment("The Percent SHP Damage per second of Asmodeus.")
        public float seductionPercentDamage = 0.01f;
        @Comment("The SHP Threshold in which the target is charmed.")
        public float seductionCharmThreshold = 0.30f;
        @Comment("The max duration to hold Asmodeus.")
        public int seductionMaxHoldTime = 200;
        @Comment("The duration of Seduction's Charm.")
        public int seductionCharmDuration = 60;

        @Comment("The range of Embrace.")
        public float embraceRange = 3.0f;
        @Comment("The duration of Embrace.")
        public int embraceDuration = 100;

        @Comment("Magicule cost per HP healed when Arousal is mastered.")
        public double magiculeCostArousalMastered = 20.0;
        @Comment("Cooldown of Arousal when mastered (in ticks).")
        public int cooldownArousalMastered = 100;

        @Comment("Radius of Death Blessing's effect.")
        public float deathBlessRadius = 6.0f;
        @Comment("Range used to detect targets for Death Blessing.")
        public float deathBlessRange = 10.0f;

        /**
         * The thresholds are fractions of the owner's EP. With an owner at 1,000,000 EP, a target
         * at 400,000 (0.4) fails #1 (0.3) but meets #2 (0.5) and #3 (0.7). The defaults pair lower
         * thresholds with larger drains (0.8, 0.6, 0.4).
         */
        @Comment("EP threshold #1 for Memory End Requiem (targetEP < ownerEP * threshold).")
        public double requiemThreshold1 = 0.3;
        @Comment("Drain percent applied when threshold #1 is met.")
        public double requiemDrain1 = 0.8;
        @Comment("EP threshold #2 for Memory End Requiem.")
        public double requiemThreshold2 = 0.5;
        @Comment("Drain percent applied when threshold #2 is met.")
        public double requiemDrain2 = 0.6;
        @Comment("EP threshold #3 for Memory End Requiem.")
        public double requiemThreshold3 = 0.7;
        @Comment("Drain percent applied when threshold #3 is met.")
        public double requiemDrain3 = 0.4;
        @Comment("Drain percent applied when target has no Ultimate Skill and is below threshold #2.")
        public double requiemNoUltimateDrain = 0.99;
        @Comment("Cooldown of Memory End Requiem (in ticks).")
        public int requiemCooldown = 400;

        @Comment("Number of subordinates required to evolve Lust into Asmodeus.")
        public int AsmodeusSubordinates = 25;

        @Comment("Number of animals the player must breed to evolve Lust into Asmodeus.")
        public int AsmodeusAnimalsBreed = 100;

        @Comment("Whether Asmodeus evolution is allowed. If false, Lust cannot evolve into Asmodeus.")
        public boolean enableUltimateEvolution = true;
    }


    public Livyatan Livyatan = new Livyatan();

    public static class Livyatan extends Default{
        /**
         * The switch lives in allowLivyatan rather than a field named enableUltimateEvolution, so
         * renaming that field means updating this accessor.
         */
        @Override public boolean enableUltimateEvolution() { return allowLivyatan; }
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("The Cost for the Ultimate Skill: Livyatan.")
        public double mpAcquirement = 1800000;

        @Comment("Magicule cost for World of Floods.")
        public double worldOfFloodsCost = 3500;
        @Comment("Radius of World of Floods.")
        public double worldOfFloodsRadius = 18;

        @Comment("Magicule cost for Water Clone.")
        public double cloneCost = 2500;

        @Comment("Magicule cost for Flood the Sky.")
        public double floodTheSkyCost = 4000;

        @Comment("Magicule cost for Water Barrage.")
        public double waterBarrageCost = 2000;
        @Comment("Magicule cost for shifted Water Barrage.")
        public double waterBarrageShiftCost = 6000;
        @Comment("Damage dealt by Water Barrage.")
        public float waterBarrageDamage = 100;

        @Comment("Magicule cost per second for Rejection's base mode.")
        public double rejectionCost = 250;
        @Comment("Magicule cost per second for Rejection defense.")
        public double defenseRejectionCost = 5000;
        @Comment("Magicule cost per second for Rejection offense.")
        public double offenseRejectionCost = 250;
        @Comment("Radius used by Rejection.")
        public double rejectionRadius = 24;

        @Comment("Whether Livyatan evolution is allowed. If false, Deluge cannot evolve into Livyatan.")
        public boolean allowLivyatan = true;
    }

    public Lilith Lilith = new Lilith();

    public static class Lilith extends Default {

        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("The Cost for the Ultimate Skill: Lilith.")
        public double mpAcquirement = 2000000;

        @Comment("Magicule cost for Dimensional Domination.")
        public double worldOfHeresyCost = 4000;

        @Comment("Radius of Heretical World.")
        public double worldRadius = 16;

        /**
         * 3600 ticks is 180 seconds at 20 ticks per second.
         */
        @Comment("Duration of Heretical World in ticks.")
        public int worldDurationTicks = 3600;

        @Comment("Barrier points generated per second as a fraction of max health while Automatic Multi-Dimensional Barrier is active. 0.05 means 5% max HP per second.")
        public double barrierGenerationPerSecond = 0.05;

        /**
         * Lilith is the only section here whose evolution switch defaults to false.
         */
        @Comment("Whether Lilith evolution is allowed. If false, Elegy cannot evolve into Lilith.")
        public boolean enableUltimateEvolution = false;
    }

    public Lucifer Lucifer = new Lucifer();
    public static class Lucifer extends Default{
        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("The Cost for the Ultimate Skill: Lucifer.")
        public double mpAcquirement = 1700000;
        @Comment("The skill copy chance when attacked (Arroganz). Matches Tensura Pride defaults.")
        public double copyChance = 20;
        @Comment("The skill copy chance when attacked with mastery.")
        public double copyChanceMastered = 100;
        /**
         * With the defaults, copying an ability that costs 10,000 magicules gives 10,000 × 0.0004
         * = 4 mastery and, at 45 s per mastery, a 180 s cooldown. A failed attempt gives 0.4
         * mastery and 1.8 s.
         */
        @Comment("Mastery gained per magicule cost of a successfully copied ability.")
        public double copyMastery = 0.0004;
        @Comment("Multiplier of mastery gained per magicule cost of a failed copy attempt.")
        public double copyMasteryFail = 0.00004;
        @Comment("Cooldown in seconds per mastery gained from a successful copy.")
        public double copyCooldown = 45.0;
        @Comment("Cooldown in seconds per mastery gained from a failed copy.")
        public double copyCooldownFail = 4.5;
        @Comment("Cooldown ticks applied to Ocular Analysis (mode 1) after attempts. Arroganz uses copyCooldown * mastery on slot 0.")
        public double ocularAnalysisCooldown = 0.0;
        @Comment("Number of mastered skills required for Lucifer evolution.")
        public int LuciferMastered = 100;
        @Comment("HP percentage threshold for Lucifer evolution.")
        public float LuciferHPPercentage = 0.4f;
        @Comment("Whether Lucifer evolution is allowed. If false, Pride cannot evolve into Lucifer.")
        public boolean enableUltimateEvolution = true;
        @Comment("This is the range of the projectile copying of Lucifer.")
        public double copyRanged = 25.0;
        @Comment("This is the range of the normal copying of Lucifer.")
        public double copyRange = 5.0;
        @Comment("Whether Lucifer and Ultimate Arroganz may toggle copied subskills on or off.")
        public boolean enableCopiedSkillToggles = true;
        @Comment("Maximum copied subskills Lucifer or Ultimate Arroganz may have toggled on at once. 0 or less means unlimited.")
        public int maxCopiedSkillToggles = 0;
        /**
         * List.of() gives an unmodifiable list, so code that needs more entries must assign a new
         * list rather than add to this one. The same applies to the other List defaults in this
         * file.
         */
        @Comment("Copied skill IDs Lucifer or Ultimate Arroganz may not toggle on. Format: modid:skill_name")
        public List<String> copiedSkillToggleBlacklist = List.of();
    }

    public AstralLight AstralLight = new AstralLight();

    public AkashicRecords AkashicRecords = new AkashicRecords();

    public static class AkashicRecords extends Default {
        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }
        /**
         * Reads mpAcquireRequirement; the other sections use a field named mpAcquirement.
         */
        @Override public double mpAcquirementCost() { return mpAcquireRequirement; }

        @Comment("Acquirement / evolution max MP requirement.")
        public double mpAcquireRequirement = 20_000_000.0;
        @Comment("Current EP required to evolve or run checkevoconditions.")
        public double epAcquireRequirement = 60_000_000.0;
        @Comment("Placeholder Zagan requirement: bedrock blocks mined (MC stats).")
        public int zaganBedrockRequired = 10;

        @Comment("Know It All: flat Ability Mastery Gain while skill toggled on.")
        public double knowItAllMasteryBonus = 35.0;
        @Comment("Know It All: flat Ability Learning Gain while skill toggled on.")
        public double knowItAllLearningBonus = 35.0;
        @Comment("Know It All: melee dodge chance (0-1).")
        public double knowItAllMeleeDodge = 0.75;
        @Comment("Know It All: projectile dodge chance (0-1).")
        public double knowItAllProjectileDodge = 0.75;
        @Comment("Know It All: critical damage multiplier bonus (1.0 = +100% crit damage).")
        public double knowItAllCritDamageBonus = 1.0;

        @Comment("Max concurrently active created skills (FIFO removes oldest).")
        public int maxActiveCreatedSkills = 3;
        @Comment("Skill Creation menu cooldown (seconds) after creating a skill.")
        public int skillCreationCooldownSeconds = 5;
        @Comment("Extra unique skill IDs in Skill Creation (after Creator + Astral extras).")
        public List<String> extraUniqueSkills = List.of();
        @Comment("Extra ultimate skill IDs in Skill Creation when Akashic Records is mastered.")
        public List<String> extraUltimateSkills = List.of();

        @Comment("Godly Body MP cost.")
        public double godlyBodyMpCost = 1_500_000.0;
        @Comment("Star King Vessel (clone) max HP.")
        public double starKingVesselHp = 15_000.0;
        @Comment("Star King Vessel max spiritual HP.")
        public double starKingVesselShp = 35_000.0;
        @Comment("Star King Vessel attack damage.")
        public double starKingVesselAttack = 15.0;
        @Comment("Star King Vessel armor.")
        public double starKingVesselArmor = 100.0;
        @Comment("Star King Vessel stats when summoning from bound Manas in inner world.")
        public double starKingManasVesselHp = 1500.0;
        @Comment("Star King Manas vessel attack damage.")
        public double starKingManasVesselAttack = 40.0;
        @Comment("Star King Manas vessel armor.")
        public double starKingManasVesselArmor = 100.0;
        @Comment("Random extra created skills granted to a full Star King vessel (0 disables).")
        public int starKingBonusCreatedSkills = 2;

        /**
         * 115 ticks is 5.75 s at 20 ticks per second. With 1,000,000 max MP, 0.05 gives 50,000 per
         * pulse, or 100,000 when mastered.
         */
        @Comment("Residual Breeder Reactor: ticks between MP pulses.")
        public int reactorIntervalTicks = 115;
        @Comment("Residual Breeder Reactor: fraction of max MP gained per pulse.")
        public double reactorMpFraction = 0.05;
        @Comment("Residual Breeder Reactor: fraction when mastered.")
        public double reactorMpFractionMastered = 0.10;
        @Comment("Residual Breeder Reactor: max MP multiplier cap (5.25 = 525%).")
        public double reactorMaxMpMultiplier = 5.25;

        @Comment("Star Order cooldown after imprint (Tensura seconds).")
        public int starOrderCooldownSeconds = 600;
        /**
         * 3600 seconds is one hour.
         */
        @Comment("Star King Creation cooldown (seconds) after summoning a vessel.")
        public int starKingCooldownSeconds = 3600;

         /**
          * AkashicRecords and AstralLight each hold their own materialCreationSoftTier and cost
          * multiplier, so editing one section leaves the other unchanged.
          */
         @Comment("Material Creation: highest tier paid from current magicules; higher tiers cost base max magicules and become bound.")
        public String materialCreationSoftTier = "RARE";
        @Comment("Material Creation: multiplier on every manifestation cost.")
        public double materialCreationCostMultiplier = 1.0;

        @Comment("Whether Astral Light can evolve into Akashic Records.")
        public boolean enableUltimateEvolution = true;
    }

    public static class AstralLight extends Default {

        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }
        /**
         * Returns mpAcquirement, not evolutionMinMagiculeCap. Both default to 750,000 but are
         * separate fields, so changing one leaves the other as is.
         */
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Acquirement MP cost display baseline (evolution uses evolutionMinMagiculeCap).")
        public double mpAcquirement = 750_000;
        @Comment("Minimum max magicules required to evolve (750k default).")
        public double evolutionMinMagiculeCap = 750_000;

        @Comment("Anti-Skill creations via Creator must exceed this integer (default: need >10 i.e. count 11+).")
        public int antiSkillCreatesFloor = 10;

        @Comment("Tachyon Processing: flat Ability Mastery Gain while In-Slot on that mode.")
        public double tachyonMasteryBonus = 25;
        @Comment("Tachyon Processing: flat Ability Learning Gain while In-Slot on that mode.")
        public double tachyonLearningBonus = 25;

        /**
         * A full hold at the defaults drains 60 × 5,000 = 300,000 MP.
         */
        @Comment("Bodily Recreation: seconds of hold required (skill tick = 1/s; hold uses 20 MC ticks per slice).")
        public int bodilyHoldSeconds = 60;
        @Comment("Bodily Recreation: MP drained each second while held.")
        public double bodilyMpPerTickSecond = 5000;
        @Comment("Bodily Recreation: cooldown after success (Tensura seconds).")
        public int bodilyCooldownSeconds = 3600;

        @Comment("Directive Imprint: cooldown after a successful imprint (Tensura seconds).")
        public int directiveImprintCooldownSeconds = 600;

        @Comment("Material Creation: highest tier paid from current magicules; higher tiers cost base max magicules and become bound.")
        public String materialCreationSoftTier = "RARE";
        @Comment("Material Creation: multiplier on every manifestation cost.")
        public double materialCreationCostMultiplier = 1.0;

        @Comment("Extra unique skill IDs merged into Astral Light Skill Creation (after Tensura Creator).")
        public List<String> astralExtraUniqueSkills = List.of(
                "trnightmare:infinity",
                "trnightmare:ending",
                "trnightmare:coffin_of_darkness",
                "trnightmare:tempter",
                "trnightmare:breaker",
                "trnightmare:deadly_poison",
                "trnightmare:investigator");

        @Comment("Ultimate skill IDs only offered from Astral Light Skill Creation when Astral Light is mastered.")
        public List<String> astralMasteredCreationUltimates = List.of(
                "trnightmare:susanoo", "trnightmare:tsukiyomi", "trnightmare:amaterasu",
                "trnightmare:sandalaphon_judgment", "trnightmare:hastur", "trnightmare:agni",
                "trnightmare:belial", "trnightmare:azazel", "trnightmare:samael", "trnightmare:faust");

        @Comment("Whether Creator can evolve into Astral Light.")
        public boolean enableUltimateEvolution = true;
    }
}
