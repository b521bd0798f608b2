package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import net.minecraft.resources.ResourceLocation;
import java.util.List;

/**
 * Config for the Nightmare ultimate skills. folder() and getFileName() return different paths
 * ("nightmare_ultimate" and "nightmare_ult"), so each must be edited on its own.
 *
 * <p>Each skill section is a public field named after its nested type and assigned where it is declared,
 * so no section starts out null. Inside this class a bare name such as Raphael in an expression means the
 * field, because a variable obscures a type of the same name; after new it still means the class.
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
        @Comment("Death Blessing: hold time in ticks.")
        public int deathBlessTime = 200;
        @Comment("Enable asmodeus evolution.")
        public boolean enableAsmodeusEvolution = true;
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
        @Comment("Material Creation mode: soft magicule threshold of the transmutation menu.")
        public int materialCreationSoftThreshold = 10_000;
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

    public static class Cthulhu extends Default {
        @Comment("Whether Gabriel and Leviathan may evolve into Cthulhu.")
        public boolean enableUltimateEvolution = true;
        /**
         * The public field and this method share a name, which Java allows because fields and
         * methods use separate namespaces. Code holding a Default reference sees only the method.
         */
        @Override public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }

        @Comment("Magicule cost to acquire Cthulhu (paid via skill obtainment, not evolution conditions).")
        public double mpAcquirement = 3_000_000.0;
        @Override public double mpAcquirementCost() { return this.mpAcquirement; }

        @Comment("Mob kills required to evolve into Cthulhu.")
        public int mobKillsRequired = 15000;
        @Comment("Minimum Insanity amplifier required (level IV = amplifier 3).")
        public int insanityMinAmplifier = 3;

        @Comment("Magicule cost per purge attempt while Envious Fortune is toggled on.")
        public double fortunePurgeCost = 1000.0;
        @Comment("Luck level while Envious Fortune is toggled on.")
        public int fortuneLuckLevel = 10;
        /**
         * List.of builds an immutable list, so adding to this default in place throws
         * UnsupportedOperationException. Entries use the namespace:path registry id form.
         */
        @Comment("Effect registry ids purged by Envious Fortune.")
        public List<String> CthulhuEffectPurge = List.of(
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

        @Comment("Chance for Serpent's Jealousy to siphon magicule on hit while in-slot.")
        public float serpentSiphonChance = 0.15f;

        /**
         * The cube spans 2 × 15 = 30 blocks per side. Because this is a half-extent, doubling it
         * multiplies the covered volume by eight.
         */
        @Comment("Half-size of Heat Death kill cube (30x30x30 = 15).")
        public int heatDeathHalfSize = 15;
        @Comment("Snowflake particles per tick during Heat Death.")
        public int heatDeathParticlesPerTick = 120;
        @Comment("Heat Death cooldown in seconds.")
        public int heatDeathCooldownSeconds = 30;
        /**
         * 600 ticks is 30 s, which matches the 30 s cooldown above.
         */
        @Comment("Heat Death debuff duration in ticks on survivors.")
        public int heatDeathEffectDurationTicks = 600;

        /**
         * The window is in ticks (60 = 3 s), while the cooldown below is in seconds, so keep the
         * units apart when tuning.
         */
        @Comment("Counter Freeze window in ticks.")
        public int counterFreezeWindowTicks = 60;
        @Comment("Cooldown in seconds after activating Counter Freeze.")
        public int counterFreezeCooldownSeconds = 15;
        @Comment("White Lock duration from Counter Freeze (unmastered).")
        public int counterFreezeLockTicks = 100;
        @Comment("White Lock duration from Counter Freeze when mastered.")
        public int counterFreezeLockTicksMastered = 200;
        @Comment("Chill duration from Counter Freeze.")
        public int counterFreezeChillTicks = 80;

        @Comment("Eternal World field radius in blocks.")
        public int eternalWorldRadius = 16;

        /**
         * At defaults 5 and 2, the shell is 10 blocks wide around a 4-block hollow, which leaves 3
         * blocks of wall on each side.
         */
        @Comment("Snow Crystal shell half-size (10x10x10 = 5).")
        public int snowCrystalHalfSize = 5;
        @Comment("Snow Crystal hollow interior half-size (4x4x4 = 2).")
        public int snowCrystalInteriorHalf = 2;
        /**
         * This is a share of current magicule. A target at 100,000 loses 2,500 in the first
         * second, and each later second drains less as the pool shrinks.
         */
        @Comment("Fraction of current magicule drained per second from targets inside Snow Crystal field.")
        public double snowCrystalMpDrainPerSecond = 0.025;

        /**
         * 1,200 ticks is 60 s unmastered and 2,000 ticks is 100 s mastered. Both cooldowns default
         * to the same 240 s.
         */
        @Comment("Inferior duration in ticks (unmastered).")
        public int inferiorDuration = 1200;
        @Comment("Inferior duration in ticks when mastered.")
        public int inferiorDurationMastered = 2000;
        @Comment("Maximum damage taken per hit while Inferior is active.")
        public double inferiorDamageCap = 1000.0;
        @Comment("Inferior cooldown in seconds (unmastered).")
        public int inferiorCooldown = 240;
        @Comment("Inferior cooldown in seconds when mastered.")
        public int inferiorCooldownMastered = 240;

        @Comment("Envied effect duration from Crushing Jealousy.")
        public int enviedDuration = 200;
        @Comment("MP/AP drain percent when Envied triggers.")
        public double enviedDrainPercent = 0.02;
        @Comment("Stolen Luck duration from Crushing Jealousy.")
        public int stolenLuckDuration = 200;
        @Comment("Stolen Luck amplifier level.")
        public int stolenLuckLevel = 1;

        @Comment("Complete Fixation duration in ticks (15 seconds = 300).")
        public int completeFixationDurationTicks = 300;
        @Comment("Complete Fixation field half-width (64x64x64 = 32).")
        public int completeFixationHalfWidth = 32;
        @Comment("Complete Fixation cooldown in seconds.")
        public int completeFixationCooldownSeconds = 120;

        /**
         * The 60-tick freeze here is the window over which whiteoutMpDrainPerSecond applies.
         */
        @Comment("Whiteout Absorb freeze duration in ticks (3 seconds = 60).")
        public int whiteoutDurationTicks = 60;
        @Comment("Whiteout Absorb field half-width.")
        public int whiteoutHalfWidth = 16;
        /**
         * This drains a share of max magicule, while Snow Crystal drains a share of current
         * magicule. At 0.15 per second, a target with 1,000,000 max loses 150,000 each second,
         * about 450,000 over the default 60-tick (3 s) Whiteout.
         */
        @Comment("Fraction of target max magicule drained per second during Whiteout (bypasses time-stop immunity).")
        public double whiteoutMpDrainPerSecond = 0.15;
        @Comment("Whiteout Absorb cooldown in seconds.")
        public int whiteoutCooldownSeconds = 90;

    }

    public Beelzebuth Beelzebuth = new Beelzebuth();

    public static class Beelzebuth extends Default {
        @Comment("Magicule cost required to acquire Beelzebuth.")
        public double mpAcquirement = 1_500_000.0;
        /**
         * This acquisition cost is separate from beelzebuthMP, the 1,750,000-magicule evolution
         * requirement further down. Changing one leaves the other as it is.
         */
        @Override public double mpAcquirementCost() { return this.mpAcquirement; }

        /**
         * This reads the enableUltimateEvolution field declared at the end of the class. A method
         * body may use an instance field declared after it.
         */
        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        // Soul Devour
        @Comment("Magicule cost of Soul Devour.")
        public double costSoulDevour = 25_000.0;

        // Predation
        @Comment("Magicule cost of Predation.")
        public double costPredation = 8_000.0;
        @Comment("Base Predation range.")
        public float predationRange = 15.0f;
        @Comment("Predation range when mastered.")
        public float predationRangeMastered = 30.0f;
        @Comment("Predation damage per tick.")
        public float predationDamage = 150.0f;
        @Comment("EP drained per tick of Beelzebuth's predation.")
        public float predationEPDrain = 25.0f;
        /**
         * This uses a percent scale, where 30.0 means 30%. Fraction-style chances such as
         * serpentSiphonChance use 0-1.
         */
        @Comment("Chance (%) to steal a random skill on hit.")
        public float predationSkillChance = 30.0f;
        @Comment("Maximum number of random skills stolen when predation triggers.")
        public int predationSkillNumber = 3;
        @Comment("Duration (ticks) of Corrosion applied by Predation.")
        public int predationCorrosionDuration = 300;
        @Comment("Level of Corrosion applied by Predation.")
        public int predationCorrosionLevel = 1;
        @Comment("EP steal multiplier applied on kill.")
        public float predationEPSteal = 1.0f;

        // Gluttonous Darkness
        @Comment("Magicule cost of Gluttonous Darkness.")
        public double costGluttonousDarkness = 24_000.0;
        @Comment("Darkness radius.")
        public float darknessRadius = 12.0f;
        @Comment("Darkness radius when mastered.")
        public float darknessRadiusMastered = 18.0f;
        @Comment("Pull strength of Gluttonous Darkness.")
        public float darknessPullStrength = 1.0f;
        @Comment("Physical damage of Gluttonous Darkness.")
        public float darknessDamage = 50.0f;
        @Comment("Spiritual damage of Gluttonous Darkness.")
        public float darknessSpiritualDamage = 20.0f;
        @Comment("Maximum soul damage scaling.")
        public float darknessMaxSoulDamage = 200.0f;

        // Imaginary Space
        @Comment("Magicule cost of Imaginary Space.")
        public double costImaginarySpace = 500.0;

        // Mimicry
        @Comment("Magicule cost of Mimicry.")
        public double costMimicry = 0.0;

        // Corrosion
        @Comment("Magicule cost of Corrosion.")
        public double costCorrosion = 500.0;
        @Comment("Corrosion radius.")
        public float corrosionRadius = 12.0f;
        @Comment("Corrosion damage per tick.")
        public float corrosionDamage = 50.0f;
        @Comment("EP steal multiplier for Corrosion.")
        public float corrosionEPSteal = 1.0f;

        // Soul Steal
        @Comment("Magicule cost of Soul Steal.")
        public double costSoulSteal = 50_000.0;

        @Comment("Magicule cost of Food Chain.")
        public double costFoodChain = 15_000.0;

        // --- Food Chain (Subordinate skill transfer) ---
        @Comment("Food Chain (mode 7): master switch.")
        public boolean foodChainEnabled = true;
        @Comment("Food Chain: when not sneaking, open menu to learn a skill FROM a lined-up Subordinate.")
        public boolean foodChainAllowLearnFromSubordinate = true;
        @Comment("Food Chain: when sneaking, open menu to TEACH one of your skills TO a lined-up Subordinate.")
        public boolean foodChainAllowTeach = true;

        @Comment("Food Chain transfers: COMMON skills allowed.")
        public boolean foodChainCommon = true;
        @Comment("Food Chain transfers: EXTRA skills allowed.")
        public boolean foodChainExtra = true;
        @Comment("Food Chain transfers: INTRINSIC skills allowed.")
        public boolean foodChainIntrinsic = true;
        @Comment("Food Chain transfers: RESISTANCE skills allowed.")
        public boolean foodChainResistance = true;
        /**
         * Both foodChainUnique and raphaelBonusUnique default to false, so UNIQUE skills cannot
         * pass through Food Chain by default. The same holds for ULTIMATE with its pair below.
         */
        @Comment("Food Chain transfers: UNIQUE skills allowed on Beelzebuth baseline (also see raphaelBonusUnique).")
        public boolean foodChainUnique = false;
        @Comment("Food Chain transfers: ULTIMATE skills allowed on Beelzebuth baseline (also see raphaelBonusUltimate).")
        public boolean foodChainUltimate = false;
        @Comment("If true and you fully know Raphael Wisdom (trnightmare), UNIQUE is allowed without foodChainUnique.")
        public boolean raphaelBonusUnique = false;
        @Comment("If true and you fully know Raphael Wisdom, ULTIMATE is allowed without foodChainUltimate.")
        public boolean raphaelBonusUltimate = false;

        @Comment("Food Chain targeting range.")
        public float foodChainRange = 8.0f;
        @Comment("Cooldown (Seconds) on Beelzebuth mode 7 after a successful transfer.")
        public int foodChainCooldownSeconds = 5;
        @Comment("Food Chain: if true, temporary/summoner-only links count (IExistence temporaryOwner/summoner path in SubordinateHelper). If false, only permanent ownership (getPermanentOwner chain or ISubordinate owner) may connect you to the target.")
        public boolean foodChainAllowTemporarySubordinates = false;

        // --- Evolution Requirements (Gluttony -> Beelzebuth) ---
        @Comment("Mob kills required to evolve Gluttony into Beelzebuth.")
        public int beelzebuthMobKills = 1500;
        @Comment("Cake slices eaten required to evolve Gluttony into Beelzebuth.")
        public int beelzebuthCakeSlices = 10;
        @Comment("Magicules required to evolve Gluttony into Beelzebuth.")
        public double beelzebuthMP = 1_750_000.0;
        @Comment("HP percentage threshold for evolution (0.50 = 50%).")
        public double beelzebuthHPThreshold = 0.5;

        @Comment("Whether Beelzebuth evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public Tantalus Tantalus = new Tantalus();

    public static class Tantalus extends Default {
        @Comment("The Cost for the Ultimate Skill: Tantalus.")
        public double mpAcquirement = 600_000;
        @Override public double mpAcquirementCost() { return this.mpAcquirement; }

        /**
         * This is an EP requirement, separate from the 600,000 magicule acquisition cost above.
         */
        @Comment("The EP requirement to qualify for Evil King Tantalus.")
        public double epAcquirement = 2_000_000;
        /**
         * This reads the enableUltimateEvolution field declared at the end of Tantalus, which is
         * legal for instance fields used in method bodies.
         */
        @Override public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }
        // Evil Charisma
        @Comment("Evil Charisma radius.")
        public double evilCharismaRadius = 20.0;

        // Soul Crushing Haki
        @Comment("Soul Crushing Haki radius.")
        public double soulCrushingRadius = 30.0;
        @Comment("Soul Crushing Haki magicule cost per second.")
        public double soulCrushingMagiculeCost = 50.0;
        /**
         * Durations are in ticks at 20 per second. Here 20 * 6 is 120 ticks (6 s), and the base 20
         * * 120 below is 2,400 ticks (2 minutes).
         */
        @Comment("Soul Crushing Haki duration when the target has resistance.")
        public int soulCrushingResistedDuration = 20 * 6;
        @Comment("Soul Crushing Haki base duration in ticks.")
        public int soulCrushingDuration = 20 * 120;
        @Comment("Soul Crushing Haki EP immunity ratio.")
        public double soulCrushingImmunityRatio = 0.75;
        /**
         * A 60% EP difference spans three 20% steps, which is 300 damage at the default.
         */
        @Comment("Soul Crushing Haki damage per 20% EP difference.")
        public double soulCrushingDamagePerStep = 100.0;

        // Soul Destruction
        @Comment("Soul Destruction radius.")
        public double soulDestructionRadius = 32.0;
        @Comment("Soul Destruction soul gain divisor.")
        public double soulDestructionSoulDivisor = 1000;

        @Comment("Soul Destruction soul threshold for skill absorption.")
        public int soulCopyThreshold = 25_000;

        // Tainted Growth
        @Comment("Tainted Growth EP gain bonus when mastered.")
        public double taintedGrowthGainMastered = 9.0;
        @Comment("Tainted Growth EP gain bonus while unmastered.")
        public double taintedGrowthGain = 5.0;

        // Villain's Intimidation
        @Comment("Villain's Intimidation critical chance bonus.")
        public double villainCritChance = 100.0;
        @Comment("Villain's Intimidation critical damage bonus.")
        public double villainCritDamageBonus = 1.0;
        @Comment("Villain's Intimidation dodge negate bonus.")
        public double villainDodgeNegateChance = 10.0;

        // Physical Soul Damage
        @Comment("Physical attacks deal spiritual damage per soul point.")
        public double physicalSoulDamagePerSoul = 0.01;
        @Comment("Physical soul damage cap.")
        public double physicalSoulDamageCap = 250.0;

        @Comment("Whether Tantalus evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public Haniel Haniel = new Haniel();

    public static class Haniel extends Default {
        @Comment("Whether Glorious \u2192 Haniel evolution is allowed.")
        public boolean enableUltimateEvolution = true;
        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 750_000;
        @Override public double mpAcquirementCost() { return this.mpAcquirement; }

        @Comment("Magicule Cost multiplier for Infinite Regeneration.")
        public double regenCostMultiplier = 0.5;
        @Comment("Damage Multiplier for offense defense swap.")
        public float swapMultiplier = 0.5f;
        @Comment("Critical Attack chance.")
        public double critChance = 80;
        @Comment("Dodge ignoring chance.")
        public double dodgeChanceIgnore = 80;
        @Comment("Dodge chance.")
        public double dodgeChance = 60;
        @Comment("Projectile dodge chance on mastery.")
        public double dodgeChanceProjectile = 100;
        @Comment("Level of resistance degradation.")
        public int resistanceDegradation = 1;
        @Comment("Level of Presence Sense.")
        public int presenceSense = 3;
        @Comment("Learning point boost for skills")
        public double learningPoint = 6.0d;
        @Comment("Mastery point gain for Skills")
        public double masteryPoint = 6.0d;

        @Comment("Raids required to obtain Haniel.")
        public int hanielRaids = 6;
        @Comment("Armor attribute required to obtain Haniel.")
        public int hanielArmor = 100;
    }

    public Hamiel Hamiel = new Hamiel();

    public static class Hamiel extends Default {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 900_000;
        @Override public double mpAcquirementCost() { return this.mpAcquirement; }

        /**
         * The f suffix makes this the float nearest 0.33, widened to double. The stored value is
         * about 0.33000001, not exactly 0.33.
         */
        @Comment("Magicule Cost multiplier for Infinite Regeneration.")
        public double regenCostMultiplier = 0.33f;
        /**
         * Haniel scales the swap by 0.5 while Hamiel uses 2.0, so the two skills move the swap in
         * opposite directions around 1.
         */
        @Comment("Damage Multiplier for offense defense swap.")
        public float swapMultiplier = 2.0f;
        @Comment("Critical Attack chance.")
        public double critChance = 100;
        @Comment("Dodge ignoring chance.")
        public double dodgeChanceIgnore = 90;
        @Comment("Dodge chance.")
        public double dodgeChance = 75;
        @Comment("Projectile dodge chance on mastery.")
        public double dodgeChanceProjectile = 100;
        @Comment("Level of resistance degradation.")
        public int resistanceDegradation = 1;
        @Comment("Level of Presence Sense.")
        public int presenceSense = 3;
        @Comment("Learning point boost for skills")
        public double learningPoint = 8.0d;
        @Comment("Mastery point gain for Skills")
        public double masteryPoint = 8.0d;

        @Comment("Whether hamiel can be obtained naturally")
        public boolean enableUltimateEvolution = true;
        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }
        @Comment("Raids required to obtain Hamiel.")
        public int hamielRaids = 12;
    }

    public Azrael Azrael = new Azrael();

    public static class Azrael extends Default {
        @Comment("Whether Azrael can be obtained via evolution.")
        public boolean enableUltimateEvolution = false;
        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        @Comment("Magicule acquirement cost.")
        public double mpAcquirement = 950_000.0;
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Danger Detection melee/projectile dodge chance bonus.")
        public double dangerDetectionDodge = 30.0;
        @Comment("Danger Detection critical attack chance bonus.")
        public double dangerDetectionCrit = 50.0;

        @Comment("Hostility Erasure damage multiplier while peaceful.")
        public double hostilityDamageMultiplier = 0.01;

        @Comment("Hostility Erasure pacify radius.")
        public double hostilityPacifyRadius = 32.0;

        /**
         * This default is written on a 0-1 scale, unlike percentage-scale chances in this file
         * such as predationSkillChance at 30.0.
         */
        @Comment("Retribution Salvation proc chance.")
        public double retributionChance = 0.30;
        @Comment("Retribution Salvation proc chance when mastered.")
        public double retributionChanceMastered = 0.60;
        @Comment("Retribution Salvation duration in ticks.")
        public int salvationDurationTicks = 20 * 30;
        @Comment("Retribution Salvation stack cap.")
        public int salvationCap = 8;
        @Comment("Retribution Salvation stack cap when mastered.")
        public int salvationCapMastered = 12;
        /**
         * At 250 per level, 8 levels give 2,000 spiritual damage and 12 give 3,000. These match
         * the unmastered and mastered caps.
         */
        @Comment("Retribution spiritual damage dealt per Salvation level.")
        public double retributionDamagePerLevel = 250.0;
        @Comment("Retribution burst radius.")
        public double retributionRadius = 128.0;

        @Comment("Purgatory target search radius.")
        public double purgatoryRadius = 128.0;
        @Comment("Purgatory slash range.")
        public double purgatorySlashRange = 12.0;
        @Comment("Purgatory slash interval in ticks while channeling.")
        public int purgatorySlashIntervalTicks = 5;
        @Comment("Purgatory slash attack damage multiplier.")
        public double purgatoryAttackMultiplier = 2.0;
        /**
         * With a user at 1,000,000 EP, the default ratio puts the execution threshold at 500,000
         * EP.
         */
        @Comment("Purgatory execution threshold as a fraction of the user's EP.")
        public double purgatoryExecuteEpRatio = 0.5;

        @Comment("Polar Star revival cooldown in Tensura seconds.")
        public int polarStarCooldownSeconds = 2 * 60;
        @Comment("Maximum HP/SHP restoration ratio for Polar Star revival.")
        public double polarStarRestoreCap = 0.5;
    }

    public Raziel Raziel = new Raziel();

    public static class Raziel extends Default {
        @Comment("Whether Raziel can be granted when its direct obtainment requirements are met.")
        public boolean enableUltimateEvolution = false;
        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        @Comment("Magicule acquirement cost.")
        public double mpAcquirement = 1_050_000.0;
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Whether /trnightmare raziel locate is enabled.")
        public boolean enableLocateCommand = true;
        @Comment("Whether /trnightmare raziel rename is enabled.")
        public boolean enableRenameCommand = true;
        /**
         * 40 ticks means one scan every 2 seconds, and lower values scan more often.
         */
        @Comment("How often Raziel scans for forbidden ultimate skills.")
        public int deconstructScanIntervalTicks = 40;
        @Comment("Secret markers required to awaken the Secretive Ego.")
        public int secretMarkerAwakenCount = 4;

        /**
         * 20 * 30 is 600 ticks (30 s). Anti Skill below lasts 20 * 20 = 400 ticks (20 s).
         */
        @Comment("Inked duration in ticks.")
        public int inkDurationTicks = 20 * 30;
        /**
         * The Inked thresholds climb 5 (rename), 12 (Anti Skill) and 30 (Erase), and all of them
         * are bounded by inkCap.
         */
        @Comment("Inked stack threshold to rename the target.")
        public int renameThreshold = 5;
        @Comment("Inked stack threshold to apply Anti Skill.")
        public int antiSkillThreshold = 12;
        @Comment("Maximum Inked stacks.")
        public int inkCap = 30;
        @Comment("Anti Skill duration in ticks when Inked reaches the threshold.")
        public int antiSkillDurationTicks = 20 * 20;

        @Comment("Targeting range for Confined Secrets.")
        public double confinedSecretsRange = 64.0;
        @Comment("Cooldown for Confined Secrets in Tensura seconds.")
        public int confinedSecretsCooldownSeconds = 120;
        @Comment("Chance to seal an Ultimate Skill with Confined Secrets.")
        public double confinedUltimateSealChance = 0.50;
        @Comment("Chance to seal an Ultimate Skill with Confined Secrets when mastered.")
        public double confinedUltimateSealChanceMastered = 0.75;

        @Comment("Targeting range for Erase.")
        public double eraseRange = 64.0;
        /**
         * This equals inkCap (30), so Erase needs a fully stacked target. Since inkCap is the most
         * stacks a target can hold, raising this above inkCap would leave Erase unusable.
         */
        @Comment("Minimum Inked stacks required before Erase can be used.")
        public int eraseThreshold = 30;
        @Comment("Cooldown for Erase in Tensura seconds.")
        public int eraseCooldownSeconds = 180;
        @Comment("Chance for Erase to copy a Unique Skill.")
        public double eraseUniqueCopyChance = 0.15;
        /**
         * With a user at 150,000 EP, this ratio alone gives 75,000, which is below the 100,000 in
         * strongEraseTargetMinEp.
         */
        @Comment("A target counts as strong if their EP is at least this fraction of the user's EP.")
        public double strongEraseTargetEpRatio = 0.50;
        @Comment("Absolute minimum EP for a target to count as strong for Secretive Ego progress.")
        public double strongEraseTargetMinEp = 100_000.0;
    }

    public Susanoo Susanoo = new Susanoo();
    public WorldMap WorldMap = new WorldMap();

	/**
	 * Java allows a field and a type to share a name. Type positions, as after new, resolve to the
	 * class, and expression positions resolve to this field.
	 */
	public RailgunLevel5 RailgunLevel5 = new RailgunLevel5();

	public static class RailgunLevel5 extends Default {
		/**
		 * Each override returns this subclass's own field. Pointing it at another field would make
		 * the shared accessor and the config value disagree.
		 */
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("The Cost for the Ultimate Skill: Railgun, Level 5.")
		public double mpAcquirement = 600_000.0;
		@Comment("Whether Railgun, Level 5 can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		@Comment("Minimum EP to evolve Electromaster into Railgun, Level 5.")
		public double minEp = 400_000;
		@Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
		public boolean requireAwakening = true;
		@Comment("Railgun shots fired (with Electromaster) to evolve.")
		public int railgunShots = 500;
		@Comment("Bosses or awakened enemies killed by a Railgun shot to evolve.")
		public int bigKills = 1;
	}

	public AcceleratorLevel5 AcceleratorLevel5 = new AcceleratorLevel5();

	public static class AcceleratorLevel5 extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("The Cost for the Ultimate Skill: Accelerator, Level 5.")
		public double mpAcquirement = 600_000.0;
		@Comment("Whether Accelerator, Level 5 can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		@Comment("Minimum EP to evolve Accelerator into Accelerator, Level 5.")
		public double minEp = 400_000;
		@Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
		public boolean requireAwakening = true;
		@Comment("Projectiles reflected (with Accelerator) to evolve.")
		public int reflects = 1000;
		@Comment("Kills by reflected attacks to evolve.")
		public int reflectKills = 50;
	}

	/**
	 * Each config object gets fresh instances. None of these nested classes keeps static state, so
	 * two config objects never share values.
	 */
	public Trebes Trebes = new Trebes();
	public Fortuna Fortuna = new Fortuna();
	public Hachiman Hachiman = new Hachiman();
	public Saturn Saturn = new Saturn();
	public Vidar Vidar = new Vidar();
	public Camael Camael = new Camael();
	public Orpheus Orpheus = new Orpheus();
	public Chiron Chiron = new Chiron();
	public AziDahaka AziDahaka = new AziDahaka();

	// --- Orpheus, Lord of Music ---

	public static class Orpheus extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("Magicules needed to evolve into Orpheus, Lord of Music.")
		public double mpAcquirement = 1_330_000.0;
		@Comment("Whether Orpheus can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		@Comment("Mastered skills required to evolve.")
		public int masteredSkillsRequired = 30;
		@Comment("Mobs that must be killed with Mind Requiem.")
		public int requiemKillsRequired = 250;
		@Comment("Wardens that must be killed.")
		public int wardenKillsRequired = 50;

		@Comment("Sound Domination: total multiplier on sound damage. Replaces the Sound Domination multiplier instead of stacking with it.")
		public double soundMultiplier = 4.0;

		@Comment("Sense Sound Wave: total sensing range in blocks.")
		public double senseRange = 40.0;
		/**
		 * A share from 0 to 1 of the user's EP. With 1,000,000 EP, entities under 500,000 EP lose
		 * their sound stealth.
		 */
		@Comment("Sense Sound Wave: sound stealth is bypassed for entities with less than this share of your EP.")
		public double senseBypassEpShare = 0.5;
		/**
		 * 0.25 turns 100 sound damage into 75.
		 */
		@Comment("Sound Shield: share of sound damage removed.")
		public float shieldReduction = 0.25f;
		@Comment("Sound Shield: armor points granted.")
		public double shieldArmor = 25.0;

		@Comment("Sonic Blast: sound damage.")
		public float blastDamage = 100.0f;
		@Comment("Sonic Blast: sound damage once mastered.")
		public float blastDamageMastered = 175.0f;
		@Comment("Sonic Blast: range in blocks.")
		public double blastRange = 20.0;
		@Comment("Sonic Blast: magicule cost.")
		public double blastCost = 100.0;
		@Comment("Sonic Blast: cooldown in seconds.")
		public int blastCooldownSeconds = 1;

		@Comment("Mind Requiem: sound damage.")
		public float requiemDamage = 175.0f;
		@Comment("Mind Requiem: sound damage once mastered.")
		public float requiemDamageMastered = 200.0f;
		@Comment("Mind Requiem: spiritual damage.")
		public float requiemSpiritualDamage = 125.0f;
		@Comment("Mind Requiem: spiritual damage once mastered.")
		public float requiemSpiritualDamageMastered = 150.0f;
		@Comment("Mind Requiem: width of the area in blocks.")
		public double requiemArea = 15.0;
		@Comment("Mind Requiem: magicule cost.")
		public double requiemCost = 500.0;
		@Comment("Mind Requiem: cooldown in seconds.")
		public int requiemCooldownSeconds = 5;

		@Comment("Orchestra: sound damage each second while held.")
		public float orchestraDamage = 25.0f;
		@Comment("Orchestra: width of the area in blocks.")
		public double orchestraArea = 20.0;
		@Comment("Orchestra: magicule cost each second.")
		public double orchestraCost = 200.0;
		@Comment("Orchestra: whether the damage and stun also reach other players.")
		public boolean orchestraHitsPlayers = false;
		@Comment("Orchestra: the most notes of an imported song played in one tick.")
		public int orchestraNotesPerTick = 8;
		/**
		 * Together with orchestraNotesPerTick, a full 20,000-note song needs at least 2,500 ticks
		 * to play, which is 125 seconds at 20 ticks a second.
		 */
		@Comment("Orchestra: the most notes an imported song may hold.")
		public int orchestraMaxNotes = 20_000;

		@Comment("Howling Sounds: notes summoned.")
		public int howlingNotes = 10;
		@Comment("Howling Sounds: spatial sound damage of each note.")
		public float howlingDamage = 100.0f;
		@Comment("Howling Sounds: blast radius of each note in blocks.")
		public double howlingRadius = 3.5;
		@Comment("Howling Sounds: targeting range in blocks.")
		public double howlingRange = 24.0;
		/**
		 * 30 ticks is 1.5 seconds at 20 ticks a second.
		 */
		@Comment("Howling Sounds: ticks the cast is held before the notes appear.")
		public int howlingCastTicks = 30;
		/**
		 * With 10 notes there are 9 gaps, so a full chain spans 36 ticks.
		 */
		@Comment("Howling Sounds: ticks between explosions in a chain.")
		public int howlingChainTicks = 4;
		@Comment("Howling Sounds: seconds the notes wait before fading.")
		public int howlingLifeSeconds = 60;
		@Comment("Howling Sounds: resistance bypass level of the damage, high enough to ignore spatial resistance and nullification.")
		public float howlingResistanceBypass = 3.0f;
		@Comment("Howling Sounds: magicule cost.")
		public double howlingCost = 2000.0;
		@Comment("Howling Sounds: cooldown in seconds.")
		public int howlingCooldownSeconds = 20;
	}

	// --- Chiron ---

	public static class Chiron extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("Magicules needed to evolve Royal Beast into Chiron.")
		public double mpAcquirement = 500_000.0;
		@Comment("Base max aura spent to evolve into Chiron.")
		public double auraAcquirement = 500_000.0;
		@Comment("Whether Chiron can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		@Comment("Animal subordinates required, players and mobs alike.")
		public int beastSubordinatesRequired = 50;
		@Comment("Orcs that must be defeated. Subordinates never count.")
		public int orcKillsRequired = 25;
		@Comment("Direwolves that must be defeated.")
		public int direwolfKillsRequired = 25;
		@Comment("Dragons that must be defeated.")
		public int dragonKillsRequired = 25;
		@Comment("Lizardmen that must be defeated.")
		public int lizardmanKillsRequired = 25;

		/**
		 * Matching is by whole word, so "dragon" does not cover "dragonewt" and "beast" does not
		 * cover "beastfolk". That is why both forms are listed. List.of is immutable and rejects
		 * null elements.
		 */
		@Comment("Words in a mob or race id that make it one of Chiron's beasts, matched against whole underscore separated words.")
		public List<String> beastWords = List.of("direwolf", "wolf", "orc", "chimera", "dragon", "dragonewt",
			"fox", "axolotl", "beast", "beastfolk", "harpy", "lizardman");
		@Comment("Entity ids that count as orcs.")
		public List<String> orcIds = List.of("tensura:orc", "tensura:orc_lord", "tensura:orc_disaster");
		@Comment("Entity ids that count as direwolves.")
		public List<String> direwolfIds = List.of("tensura:direwolf");
		/**
		 * Ids from several namespaces can be mixed, including vanilla "minecraft:" ids.
		 */
		@Comment("Entity ids that count as dragons.")
		public List<String> dragonIds = List.of("trnightmare:wild_dragon", "trnightmare:ice_dragon",
			"trnightmare:kaijinryu", "trnightmare:dragon_lord", "trnightmare:chaos_dragon", "minecraft:ender_dragon");
		@Comment("Entity ids that count as lizardmen.")
		public List<String> lizardmanIds = List.of("tensura:lizardman");

		/**
		 * A share from 0 to 1 of the user's EP. With 1,000,000 EP, majin mobs under 700,000 EP
		 * stay passive.
		 */
		@Comment("Lord's Presence: majin mobs below this share of your EP stay passive unless provoked or commanded.")
		public double presenceEpShare = 0.7;
		@Comment("Lord's Presence: seconds a mob stays provoked after you hurt it.")
		public int presenceProvokedSeconds = 60;

		/**
		 * At the unmastered rate of 100 magicules per health, a full 240-point heal is 24,000
		 * magicules before the share is applied.
		 */
		@Comment("Healer's Resentment: the most health restored every half second.")
		public float resentmentHealCap = 240.0f;
		@Comment("Healer's Resentment: magicules per point of health before the discount.")
		public double resentmentCostPerHealth = 100.0;
		@Comment("Healer's Resentment: magicules per point of health before the discount, once mastered.")
		public double resentmentCostPerHealthMastered = 60.0;
		/**
		 * Shares run from 0 to 1. The True Visage share of 0.25 makes healing a third as costly as
		 * the normal 0.75.
		 */
		@Comment("Healer's Resentment: share of the Ultraspeed Regeneration cost paid.")
		public double resentmentCostShare = 0.75;
		@Comment("Healer's Resentment: share of the Ultraspeed Regeneration cost paid in True Visage.")
		public double resentmentCostShareVisage = 0.25;

		@Comment("Primal Rage: magic damage multiplier.")
		public float rageMagicMultiplier = 1.25f;
		/**
		 * Multiplier settings are floats, where 1.0 leaves damage unchanged.
		 */
		@Comment("Primal Rage: battlewill damage multiplier.")
		public float rageBattlewillMultiplier = 1.5f;

		/**
		 * Strength adds 3 attack damage per level, so 15 levels give 45.
		 */
		@Comment("True Visage: attack damage added, the equivalent of Strength 15.")
		public double visageAttack = 45.0;
		@Comment("True Visage: armor added.")
		public double visageArmor = 40.0;
		@Comment("True Visage: movement speed added.")
		public double visageSpeed = 0.08;
		@Comment("True Visage: multiplier on max magicules and max aura.")
		public double visageEnergyMultiplier = 2.0;
		@Comment("True Visage: share of health, magicules and aura restored on transforming.")
		public double visageRestore = 0.5;
		/**
		 * This stacks with Primal Rage by multiplication, so 1.5 × 1.5 gives 2.25 times battlewill
		 * damage in True Visage.
		 */
		@Comment("True Visage: battlewill damage multiplier, stacking with Primal Rage.")
		public float visageBattlewillMultiplier = 1.5f;
		@Comment("True Visage: seconds the form lasts.")
		public int visageSeconds = 150;
		@Comment("True Visage: seconds the form lasts once mastered.")
		public int visageSecondsMastered = 300;
		@Comment("True Visage: seconds of the toll afterwards.")
		public int visageTollSeconds = 600;
		@Comment("True Visage: cooldown in seconds once the form ends.")
		public int visageCooldownSeconds = 1200;
		/**
		 * 0.0 means transforming costs no magicules. The form is limited by its toll and cooldown
		 * instead.
		 */
		@Comment("True Visage: magicule cost.")
		public double visageCost = 0.0;
		@Comment("True Visage: seconds the tail strike poison lasts.")
		public int tailPoisonSeconds = 8;
		@Comment("True Visage: level of the tail strike poison.")
		public int tailPoisonLevel = 1;

		/**
		 * 100 over 5 strikes and 200 over 10 strikes give the same amount per strike. True Visage
		 * doubles both the strike count and the total.
		 */
		@Comment("Nemean's Visage: total damage of the barrage, attack damage is added on top.")
		public float nemeanDamage = 100.0f;
		@Comment("Nemean's Visage: total barrage damage in True Visage.")
		public float nemeanDamageVisage = 200.0f;
		@Comment("Nemean's Visage: lunge distance in blocks.")
		public double nemeanLunge = 30.0;
		@Comment("Nemean's Visage: lunge distance in True Visage.")
		public double nemeanLungeVisage = 50.0;
		@Comment("Nemean's Visage: strikes in the barrage.")
		public int nemeanStrikes = 5;
		@Comment("Nemean's Visage: strikes in the True Visage barrage.")
		public int nemeanStrikesVisage = 10;
		@Comment("Nemean's Visage: seconds the lunge can be held with invulnerability in True Visage.")
		public int nemeanHoldSeconds = 5;
		@Comment("Nemean's Visage: aura cost.")
		public double nemeanAuraCost = 5000.0;
		@Comment("Nemean's Visage: cooldown in seconds.")
		public int nemeanCooldownSeconds = 15;

		@Comment("Jormungandr's Visage: radius of the poison flood in blocks.")
		public double serpentRadius = 12.0;
		@Comment("Jormungandr's Visage: poison damage of each flood pulse, once a second.")
		public float serpentPulseDamage = 10.0f;
		@Comment("Jormungandr's Visage: seconds between poison breaths.")
		public int serpentBreathSeconds = 10;
		@Comment("Jormungandr's Visage: poison breath damage.")
		public float serpentBreathDamage = 50.0f;
		@Comment("Jormungandr's Visage: poison breath damage in True Visage.")
		public float serpentBreathDamageVisage = 100.0f;
		@Comment("Jormungandr's Visage: breath range in blocks.")
		public double serpentBreathRange = 16.0;
		@Comment("Jormungandr's Visage: seconds the venom shuts off Infinite Regeneration.")
		public int serpentVenomSeconds = 15;
		@Comment("Jormungandr's Visage: poison level.")
		public int serpentPoisonLevel = 1;
		@Comment("Jormungandr's Visage: poison level in True Visage.")
		public int serpentPoisonLevelVisage = 3;
		@Comment("Jormungandr's Visage: multiplier on the Ultraspeed Regeneration cost of a victim of the True Visage venom.")
		public double serpentRegenCostMultiplier = 1.5;
		@Comment("Jormungandr's Visage: magicule cost each second.")
		public double serpentCost = 500.0;

		@Comment("Bennu's Visage: seconds the golden flames last.")
		public int bennuSeconds = 30;
		@Comment("Bennu's Visage: cooldown in seconds of the golden flames.")
		public int bennuCooldownSeconds = 60;
		@Comment("Bennu's Visage: fire damage added to each hit and to those nearby.")
		public float bennuFireDamage = 30.0f;
		@Comment("Bennu's Visage: radius of the splash in blocks.")
		public double bennuSplashRadius = 3.0;

		@Comment("Bennu's Visage: damage of a sun dive.")
		public float bennuDiveDamage = 300.0f;
		@Comment("Bennu's Visage: radius of a sun dive in blocks.")
		public double bennuDiveRadius = 15.0;
		/**
		 * After the third dive, or 20 seconds without a new dive, the ability ends and the
		 * 120-second cooldown starts.
		 */
		@Comment("Bennu's Visage: sun dives before the ability ends.")
		public int bennuDives = 3;
		@Comment("Bennu's Visage: seconds allowed to dive again before the ability ends.")
		public int bennuRecastSeconds = 20;
		@Comment("Bennu's Visage: cooldown in seconds after the sun dives.")
		public int bennuDiveCooldownSeconds = 120;
		@Comment("Bennu's Visage: magicule cost.")
		public double bennuCost = 5000.0;
	}

	// --- Azi Dahaka, Lord of Evil Dragons ---

	public static class AziDahaka extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("The Cost for the Ultimate Skill: Azi Dahaka, Lord of Evil Dragons.")
		public double mpAcquirement = 900_000.0;
		@Comment("Whether Azi Dahaka, Lord of Evil Dragons can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		/**
		 * This is an int, so it cannot go above 2,147,483,647.
		 */
		@Comment("EP devoured from items with Scavenger's Devour to evolve.")
		public int itemEpRequired = 10_000_000;
		@Comment("Bosses killed while owning Scavenger to evolve.")
		public int bossKillsRequired = 5;

		@Comment("Organic Domination: most bonus maximum health it can hold.")
		public double organicMaxHealth = 3000.0;

		@Comment("Evil Eater: spiritual damage per second to those in the mist.")
		public double evilEaterShp = 50.0;

		@Comment("Power Absorption: magicule cost.")
		public double absorbCost = 50_000.0;
		@Comment("Power Absorption: cooldown in seconds.")
		public int absorbCooldown = 30;
		@Comment("Power Absorption: range in blocks.")
		public double absorbRange = 16.0;
		@Comment("Power Absorption: chance to hit, 0 to 1.")
		public double absorbHitChance = 0.75;
		/**
		 * A share from 0 to 1 of the target's EP. From a 200,000 EP target, 0.05 takes 10,000 and
		 * the mastered 0.10 takes 20,000.
		 */
		@Comment("Power Absorption: fraction of the target's EP taken.")
		public double absorbFraction = 0.05;
		@Comment("Power Absorption: fraction of the target's EP taken once mastered.")
		public double absorbMastered = 0.10;

		@Comment("Duplication Mass Production: magicule cost.")
		public double duplicateCost = 50_000.0;
		@Comment("Duplication Mass Production: cooldown in seconds.")
		public int duplicateCooldown = 10;
		@Comment("Duplication Mass Production: range in blocks.")
		public double duplicateRange = 16.0;
		/**
		 * A user with 1,000,000 EP can kill targets under 100,000 EP.
		 */
		@Comment("Duplication Mass Production: targets below this fraction of the user's EP can be killed.")
		public double duplicateEpRatio = 0.10;
		@Comment("Duplication Mass Production: most Biological Clones at once.")
		public int cloneLimit = 5;

		@Comment("Infinite Eater: magicule cost.")
		public double eaterCost = 200_000.0;
		@Comment("Infinite Eater: cooldown in seconds.")
		public int eaterCooldown = 120;
		@Comment("Infinite Eater: reach beyond the user's interaction range, in blocks.")
		public double eaterExtraRange = 2.0;
		/**
		 * 1.0 allows targets with up to the user's own EP, and 0.5 would allow only half.
		 */
		@Comment("Infinite Eater: most EP a target can have, as a multiple of the user's.")
		public double eaterEpRatio = 1.0;

		@Comment("Evil Dragon Beast Production: magicule cost per beast.")
		public double beastCost = 100_000.0;
		/**
		 * 60 ticks is 3 seconds per beast, so the full limit of 6 beasts takes 18 seconds of
		 * holding.
		 */
		@Comment("Evil Dragon Beast Production: ticks held per beast.")
		public int beastTicks = 60;
		@Comment("Evil Dragon Beast Production: most beasts at once.")
		public int beastLimit = 6;
		/**
		 * A user with 400 maximum health needs 200 biological items per beast.
		 */
		@Comment("Evil Dragon Beast Production: biological items needed per point of the user's maximum health.")
		public double beastMaterialPerHealth = 0.5;
		@Comment("Evil Dragon Beast: spiritual health.")
		public double beastSpiritualHealth = 1000.0;
	}

	// --- Camael, Lord of Courage ---

	public static class Camael extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("The Cost for the Ultimate Skill: Camael, Lord of Courage.")
		public double mpAcquirement = 2_600_000.0;
		@Comment("Whether Camael, Lord of Courage can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		/**
		 * Multipliers on damage taken. 20 damage from the front becomes 10, and 20 from behind
		 * becomes 40.
		 */
		@Comment("Courageous Blade: multiplier on damage from in front of the user.")
		public double bladeFrontTaken = 0.5;
		@Comment("Courageous Blade: multiplier on damage from behind the user.")
		public double bladeBackTaken = 2.0;

		@Comment("Blade Warp: magicule cost.")
		public double warpCost = 20_000.0;
		@Comment("Blade Warp: cooldown in seconds.")
		public int warpCooldown = 8;
		@Comment("Blade Warp: damage as a multiple of attack damage.")
		public double warpDamage = 1.5;
		@Comment("Blade Warp: projectile speed.")
		public double warpSpeed = 2.5;

		@Comment("Blade Storm: magicule cost.")
		public double stormCost = 30_000.0;
		@Comment("Blade Storm: cooldown in seconds.")
		public int stormCooldown = 15;
		@Comment("Blade Storm: spatial blades fired.")
		public int stormBlades = 8;
		@Comment("Blade Storm: range in blocks.")
		public double stormRange = 30.0;
		@Comment("Blade Storm: damage of each blade as a multiple of attack damage.")
		public double stormBladeDamage = 1.0;
		@Comment("Blade Storm: severance cutter damage as a multiple of attack damage.")
		public double stormCutterDamage = 3.0;

		@Comment("World of Swords: range in blocks to pull a target from.")
		public double worldRange = 24.0;
		@Comment("World of Swords: seconds it lasts.")
		public int worldSeconds = 60;
		/**
		 * This is a percent from 0 to 100, unlike the 0 to 1 shares elsewhere. 10.0 of 1,000,000
		 * maximum MP costs 100,000.
		 */
		@Comment("World of Swords: percent of maximum MP spent to open it.")
		public double worldOpenPercent = 10.0;
		@Comment("World of Swords: cooldown in seconds.")
		public int worldCooldown = 300;
		@Comment("World of Swords: radius in blocks.")
		public double worldRadius = 28.0;
		@Comment("World of Swords: height in blocks.")
		public double worldHeight = 18.0;

		@Comment("Heavenly Cutting: magicule cost per second held.")
		public double heavenlyCostPerSecond = 15_000.0;
		/**
		 * 4 ticks gives 5 cutters a second at 20 ticks a second.
		 */
		@Comment("Heavenly Cutting: ticks between severance cutters.")
		public int heavenlyTicks = 4;
		@Comment("Heavenly Cutting: cutter damage as a multiple of attack damage.")
		public double heavenlyDamage = 1.0;

		@Comment("World Cut: magicule cost.")
		public double cutCost = 200_000.0;
		@Comment("World Cut: cooldown in seconds.")
		public int cutCooldown = 60;
		@Comment("World Cut: uses of World of Swords needed to unlock it.")
		public int cutWorldUses = 50;
		/**
		 * With 20 attack damage, World Cut deals 170.
		 */
		@Comment("World Cut: damage as a multiple of attack damage.")
		public double cutDamage = 8.5;
		/**
		 * At 1.0, a World Cut dealing 170 damage also removes 170 maximum health.
		 */
		@Comment("World Cut: maximum health cut as a multiple of the damage dealt.")
		public double cutHpMultiplier = 1.0;
		@Comment("World Cut: length in blocks.")
		public double cutLength = 42.0;
		@Comment("World Cut: width in blocks.")
		public double cutWidth = 3.0;
	}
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
    public static class Trebes extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Trebes, Immortal Castle.")
        public double mpAcquirement = 600000.0D;

        @Comment("Whether Trebes, Immortal Castle can be obtained naturally.")
        public boolean enableUltimateEvolution = true;

        @Comment("Minimum EP to evolve Snatch into Trebes, Immortal Castle.")
        public double minEp = 400000.0D;

        @Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
        public boolean requireAwakening = false;

        /**
         * All four feat counts below apply together with Snatch, per their own comments. A zero
         * leaves that feat nothing to reach.
         */
        @Comment("Organs robbed with Fox Hunt or Crazy Hunt (with Snatch) to evolve.")
        public int organsRobbed = 100;

        @Comment("Items stolen with Fox Hunt (with Snatch) to evolve.")
        public int itemsStolen = 50;

        @Comment("Total EP and health drained with Physical Hunt or Hunter Fest (with Snatch) to evolve.")
        public int physicalDrained = 500_000;

        @Comment("Times the holder survived after dropping under the low-health threshold (with Snatch) to evolve.")
        public int lowHealthSurvivals = 10;

        /**
         * This is a share of max health, not a flat amount. With 40 max health and 0.1, low health
         * means under 4.
         */
        @Comment("Fraction of max health that counts as low health for the survival feat.")
        public double lowHealthFraction = 0.1D;

        @Comment("Seconds the holder must stay alive after dropping to low health for it to count.")
        public int lowHealthSurviveSeconds = 10;

        /**
         * With a 10-second survive window and a 60-second cooldown, at most one survival counts
         * per minute. Reaching 10 then takes at least ten minutes.
         */
        @Comment("Minimum seconds between two counted low-health survivals.")
        public int lowHealthCountCooldownSeconds = 60;

        @Comment("Multiplier applied to Snatch's mastered Fox Hunt and Physical Hunt ranges.")
        public double rangeMultiplier = 2.0D;

        @Comment("Fox Hunt cooldown in seconds.")
        public int foxCooldown = 8;

        @Comment("The holder's EP counts as this much higher in every Hunt chance formula.")
        public double epAdvantage = 1.5D;

        @Comment("Extra multiplier on organ steal chance, on top of Snatch's mastered multiplier.")
        public double organChanceMultiplier = 1.25D;

        /**
         * With the defaults, denying a hit that overkills by 10 costs 5000 + 10 × 2000 = 25000
         * magicule.
         */
        @Comment("Magicule paid per point of overkill damage when Immortal Castle denies a lethal hit.")
        public double castleMagiculePerOverkill = 2000.0D;

        @Comment("Flat magicule paid each time Immortal Castle denies a lethal hit.")
        public double castleBaseMagiculeCost = 5000.0D;

        /**
         * This is a float, the type Minecraft uses for health. The other tuning values here are
         * doubles.
         */
        @Comment("Health the holder is left at after Immortal Castle denies a lethal hit.")
        public float castleSurviveHealth = 1.0F;

        @Comment("Seconds without dealing or taking damage before Immortal Castle regeneration starts.")
        public int castleRegenDelaySeconds = 8;

        /**
         * At 5 percent per second, regaining full health from near zero takes about 20 seconds.
         * That starts only after the 8-second quiet delay.
         */
        @Comment("Percent of max health regenerated per second out of combat while Immortal Castle is on.")
        public double castleRegenPercentPerSecond = 5.0D;

        /**
         * The three caps below are the bonus "at a full hoard", that is at this value. Raising
         * hoardMax without raising the caps makes each point worth less.
         */
        @Comment("Greed's Hoard: maximum hoard points.")
        public double hoardMax = 200.0D;

        @Comment("Greed's Hoard: points gained per Physical Hunt drain pulse on one target.")
        public double hoardPerDrain = 1.0D;

        /**
         * With the defaults, 20 organs fill a 200-point hoard. That would take 200 drain pulses at
         * 1 point each.
         */
        @Comment("Greed's Hoard: points gained per organ robbed.")
        public double hoardPerOrgan = 10.0D;

        @Comment("Greed's Hoard: points gained per item stolen.")
        public double hoardPerItem = 5.0D;

        @Comment("Greed's Hoard: points gained per successful Soul Hunt.")
        public double hoardPerSoul = 15.0D;

        @Comment("Greed's Hoard: points gained per successful Skill Hunt.")
        public double hoardPerSkill = 10.0D;

        @Comment("Greed's Hoard: attack damage bonus at a full hoard.")
        public double hoardAttackCap = 10.0D;

        @Comment("Greed's Hoard: max health bonus at a full hoard.")
        public double hoardHealthCap = 20.0D;

        @Comment("Greed's Hoard: movement speed bonus (fraction of base) at a full hoard.")
        public double hoardSpeedCap = 0.2D;

        @Comment("Greed's Hoard: seconds without new drains before the hoard starts fading.")
        public int hoardDecayDelaySeconds = 60;

        /**
         * At 0.5 per second, a full 200-point hoard fades out in 400 seconds. That starts only
         * after 60 seconds without new drains.
         */
        @Comment("Greed's Hoard: points lost per second while fading.")
        public double hoardDecayPerSecond = 0.5D;

        @Comment("Skill Hunt cooldown in seconds after a roll.")
        public int skillHuntCooldown = 60;

        @Comment("Seconds a skill copied by Skill Hunt lasts.")
        public int skillHuntDurationSeconds = 180;

        /**
         * This chance, like the two bounds below, is in percent (0 to 100), not a 0..1 fraction.
         */
        @Comment("Skill Hunt base success chance (percent) at equal EP.")
        public double skillHuntBaseChance = 50.0D;

        @Comment("Exponent applied to the EP ratio in Skill Hunt's chance.")
        public double skillHuntEpExponent = 1.0D;

        /**
         * Keep skillHuntChanceMin at or below skillHuntChanceMax. The defaults leave every roll
         * between 5 and 95 percent.
         */
        @Comment("Minimum Skill Hunt success chance (percent).")
        public double skillHuntChanceMin = 5.0D;

        @Comment("Maximum Skill Hunt success chance (percent).")
        public double skillHuntChanceMax = 95.0D;

        @Comment("Maximum number of copied skills held at once.")
        public int skillHuntMaxCopies = 3;

        @Comment("Soul Hunt cooldown in seconds.")
        public int soulHuntCooldown = 30;

        /**
         * This is a percent of whichever pool is higher. At 10, a target with 80000 magicule and
         * 50000 aura gives up 8000.
         */
        @Comment("Percent of the target's current magicule or aura (whichever is higher) taken by Soul Hunt.")
        public double soulHuntPercent = 10.0D;

        @Comment("Ban's Gift cooldown in seconds.")
        public int giftCooldown = 30;

        @Comment("Ban's Gift flat heal.")
        public float giftHealFlat = 10.0F;

        /**
         * The heal is a percent of the ally's max health. At 40, an ally with 20 max health is
         * healed 8 from this part.
         */
        @Comment("Ban's Gift heal as percent of the ally's max health.")
        public double giftHealPercent = 40.0D;

        @Comment("Fraction of your current Greed's Hoard bonus shared with the ally.")
        public double giftShareFraction = 0.5D;

        @Comment("Seconds the shared Greed's Hoard bonus lasts on the ally.")
        public int giftDurationSeconds = 60;

        /**
         * With the defaults, using Ban's Gift on a 200-point hoard takes 50 points.
         */
        @Comment("Fraction of your Greed's Hoard consumed by Ban's Gift.")
        public double giftHoardCost = 0.25D;
    }

    public NightmareUltSkillConfig.Maat Maat = new NightmareUltSkillConfig.Maat();
    /**
     * The Ma'at settings. Both feat counts are plain totals.
     */
    public static class Maat extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Ma'at, Lord of Judgement.")
        public double mpAcquirement = 600000.0D;
        @Comment("Whether Ma'at, Lord of Judgement can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Comment("Minimum EP to evolve Karma into Ma'at, Lord of Judgement.")
        public double minEp = 400000.0D;
        @Comment("Kills while in Bad Time (with Karma) to evolve.")
        public int badTimeKills = 200;
        @Comment("Targets finished off by Slam to evolve.")
        public int slamTakedowns = 50;
    }

    public NightmareUltSkillConfig.Pelios Pelios = new NightmareUltSkillConfig.Pelios();
    /**
     * The Pelios settings. colourUses counts each of the seven colours, so the defaults mean 700
     * uses in all.
     */
    public static class Pelios extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Pelios, Lord of the Spectrum.")
        public double mpAcquirement = 600000.0D;
        @Comment("Whether Pelios, Lord of the Spectrum can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Comment("Minimum EP to evolve Chromas into Pelios, Lord of the Spectrum.")
        public double minEp = 400000.0D;
        @Comment("Uses of each of the seven colours (with Chromas) to evolve.")
        public int colourUses = 100;
        @Comment("Kills during Polychromatism to evolve.")
        public int polychromatismKills = 25;
    }

    public NightmareUltSkillConfig.ChastiefolTrueForm ChastiefolTrueForm = new NightmareUltSkillConfig.ChastiefolTrueForm();
    /**
     * The Chastiefol True Form settings. Unlike the other sections, durations for the forms are in
     * ticks (20 per second) while cooldowns are in seconds.
     */
    public static class ChastiefolTrueForm extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Chastiefol, True Form.")
        public double mpAcquirement = 600000.0D;
        @Comment("Whether Chastiefol: True Form can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Comment("Minimum EP to evolve Chastiefol into Chastiefol: True Form.")
        public double minEp = 400000.0D;
        @Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
        public boolean requireAwakening = false;
        /**
         * List.of() builds an immutable list. Code must swap in a new list rather than add to this
         * one. An empty list means any race may evolve.
         */
        @Comment("Races that may evolve Chastiefol into its True Form. Leave empty to allow any race.")
        public List<String> allowedRaces = List.of();
        /**
         * Entries are namespaced ids in "namespace:path" form, as in the default entry.
         */
        @Comment("Races that bear Sacred Treasure Release without any burden.")
        public List<String> burdenFreeRaces = List.of("trnightmare:true_fairy_king");
        @Comment("Kills dealt by Chastiefol (any form) to evolve.")
        public int chastiefolKills = 300;
        @Comment("Uses of each of Chastiefol's forms to evolve. Forms your Fairy rank cannot wield yet are skipped.")
        public int formUses = 20;
        @Comment("Power multiplier on every Chastiefol form once Chastiefol: True Form is mastered.")
        public double masteredPower = 1.25D;
        @Comment("Sacred Treasure Release: magicule cost.")
        public double releaseCost = 20000.0D;
        /**
         * A value of 0 removes the time limit, so the release lasts until ended.
         */
        @Comment("Sacred Treasure Release: seconds it lasts before the body gives out. 0 keeps it until you end it.")
        public int releaseSeconds = 60;
        @Comment("Sacred Treasure Release: seconds it lasts for a burden-free race. 0 keeps it until you end it.")
        public int burdenFreeReleaseSeconds = 0;
        @Comment("Sacred Treasure Release: damage multiplier on every Chastiefol form while released.")
        public double releasePower = 2.0D;
        @Comment("Sacred Treasure Release: attack damage bonus while released (1.0 = +100%).")
        public double releaseAttackBoost = 1.0D;
        @Comment("Sacred Treasure Release: armour bonus while released (1.0 = +100%).")
        public double releaseArmorBoost = 1.0D;
        @Comment("Sacred Treasure Release: flying speed bonus while released (1.0 = +100%).")
        public double releaseFlightBoost = 1.0D;
        @Comment("Sacred Treasure Release: movement speed bonus while released (1.0 = +100%).")
        public double releaseSpeedBoost = 0.3D;
        /**
         * At 0.02 per second, the drain alone would use up a full health bar in 50 seconds. That
         * is shorter than the 60-second releaseSeconds.
         */
        @Comment("Sacred Treasure Release burden: share of max health drained each second. It never kills; the Release ends instead.")
        public double releaseDrainPercent = 0.02D;
        @Comment("Sacred Treasure Release burden: seconds of exhaustion (Slowness, Weakness, Hunger) once it ends.")
        public int exhaustionSeconds = 30;
        /**
         * The level is 1-based here, so the default 2 means level II.
         */
        @Comment("Sacred Treasure Release burden: exhaustion level (1 = level I).")
        public int exhaustionLevel = 2;
        @Comment("Sacred Treasure Release burden: seconds before it can be used again.")
        public int recoverySeconds = 300;
        @Comment("Sacred Treasure Release: seconds before a burden-free race can use it again.")
        public int burdenFreeCooldownSeconds = 20;
        @Comment("Form One, Chastiefol: magicule cost.")
        public double spearCost = 8000.0D;
        @Comment("Form One, Chastiefol: cooldown in seconds.")
        public int spearCooldown = 8;
        @Comment("Form One, Chastiefol: length of the great spear in blocks.")
        public double spearLength = 9.0D;
        @Comment("Form One, Chastiefol: flight speed in blocks per tick.")
        public double spearSpeed = 2.8D;
        @Comment("Form One, Chastiefol: how hard it turns toward its target each tick (0..1).")
        public double spearHoming = 0.3D;
        /**
         * At 2.8 blocks per tick, 40 ticks lets the spear travel up to about 112 blocks before it
         * bursts.
         */
        @Comment("Form One, Chastiefol: ticks it may fly before it bursts on its own.")
        public int spearFlight = 40;
        @Comment("Form One, Chastiefol: damage to whatever it pierces.")
        public double spearDamage = 400.0D;
        @Comment("Form One, Chastiefol: damage of the cross-shaped explosion.")
        public double crossDamage = 600.0D;
        @Comment("Form One, Chastiefol: radius of the cross-shaped explosion.")
        public double crossRadius = 7.0D;
        @Comment("Form One, Chastiefol: whether the explosion carves a cross into the ground (also needs the skill grief gamerule).")
        public boolean crossBreaksBlocks = true;
        @Comment("Bumblebee: magicule cost.")
        public double beeCost = 6000.0D;
        @Comment("Bumblebee: cooldown in seconds.")
        public int beeCooldown = 12;
        /**
         * 24 strikes spaced 2 ticks apart take about 46 ticks, or roughly 2.3 seconds. They deal
         * at most 24 × 120 = 2880 to one target.
         */
        @Comment("Bumblebee: strikes in the swarm.")
        public int beeStrikes = 24;
        @Comment("Bumblebee: ticks between strikes.")
        public int beeInterval = 2;
        @Comment("Bumblebee: damage per strike.")
        public double beeDamage = 120.0D;
        @Comment("Bumblebee: range it can find a target in.")
        public double beeRange = 32.0D;
        @Comment("Tyrant Tempest: magicule cost.")
        public double tempestCost = 12000.0D;
        @Comment("Tyrant Tempest: cooldown in seconds.")
        public int tempestCooldown = 20;
        /**
         * Over 60 ticks, one target can be hit every 5 ticks, so up to 12 times for 12 × 250 =
         * 3000 damage.
         */
        @Comment("Tyrant Tempest: ticks the spear spins.")
        public int tempestTicks = 60;
        @Comment("Tyrant Tempest: radius of the spin.")
        public double tempestRadius = 8.0D;
        @Comment("Tyrant Tempest: damage per hit.")
        public double tempestDamage = 250.0D;
        @Comment("Tyrant Tempest: ticks between hits on the same target.")
        public int tempestHitInterval = 5;
        @Comment("Tyrant Tempest: how hard it flings what it hits.")
        public double tempestKnockback = 1.4D;
        @Comment("Sabaki no Yari: magicule cost.")
        public double judgementCost = 25000.0D;
        @Comment("Sabaki no Yari: cooldown in seconds.")
        public int judgementCooldown = 45;
        /**
         * 40 ticks is 2 seconds of charging before the spear starts to fall.
         */
        @Comment("Sabaki no Yari: ticks spent loading magic into the spear before it falls.")
        public int judgementCharge = 40;
        @Comment("Sabaki no Yari: height in blocks it falls from.")
        public double judgementHeight = 32.0D;
        @Comment("Sabaki no Yari: damage at the centre of the impact.")
        public double judgementDamage = 2500.0D;
        @Comment("Sabaki no Yari: radius of the impact.")
        public double judgementRadius = 9.0D;
        @Comment("Sabaki no Yari: farthest spot it can be aimed at.")
        public double judgementRange = 64.0D;
        /**
         * A value of 0 leaves no crater. Any crater also depends on the skill grief gamerule.
         */
        @Comment("Sabaki no Yari: radius of the crater (also needs the skill grief gamerule). 0 leaves no crater.")
        public double judgementCrater = 4.5D;
        @Comment("Form Two, Guardian: magicule cost.")
        public double guardianCost = 20000.0D;
        @Comment("Form Two, Guardian: cooldown in seconds.")
        public int guardianCooldown = 60;
        /**
         * 900 ticks is 45 seconds, less than the 60-second cooldown. The Guardian can therefore
         * never be up all the time.
         */
        @Comment("Form Two, Guardian: ticks it fights at your side.")
        public int guardianDuration = 900;
        @Comment("Form Two, Guardian: health.")
        public double guardianHealth = 3000.0D;
        @Comment("Form Two, Guardian: height in blocks.")
        public double guardianHeight = 8.0D;
        @Comment("Form Two, Guardian: damage per punch.")
        public double guardianDamage = 300.0D;
        @Comment("Form Two, Guardian: ticks between punches.")
        public int guardianPunchInterval = 16;
        @Comment("Form Two, Guardian: damage of its ground slam.")
        public double guardianSlamDamage = 700.0D;
        @Comment("Form Two, Guardian: radius of its ground slam.")
        public double guardianSlamRadius = 5.0D;
        @Comment("Form Two, Guardian: ticks between ground slams.")
        public int guardianSlamInterval = 60;
        @Comment("Form Two, Guardian: reach of its punches in blocks.")
        public double guardianReach = 6.0D;
        @Comment("Form Two, Guardian: range it hunts enemies in around you.")
        public double guardianRange = 20.0D;
        @Comment("Form Four, Sunflower: magicule cost.")
        public double sunflowerCost = 30000.0D;
        @Comment("Form Four, Sunflower: cooldown in seconds.")
        public int sunflowerCooldown = 90;
        @Comment("Form Four, Sunflower: height in blocks.")
        public double sunflowerHeight = 18.0D;
        @Comment("Form Four, Sunflower: ticks it gathers light before it fires.")
        public int sunflowerCharge = 60;
        /**
         * 300 seeds over 100 ticks averages 3 seeds per tick.
         */
        @Comment("Form Four, Sunflower: ticks the barrage lasts.")
        public int sunflowerBarrage = 100;
        @Comment("Form Four, Sunflower: seeds in the barrage.")
        public int sunflowerSeeds = 300;
        @Comment("Form Four, Sunflower: damage of each seed.")
        public double sunflowerSeedDamage = 80.0D;
        @Comment("Form Four, Sunflower: blast radius of each seed.")
        public double sunflowerSeedRadius = 2.5D;
        @Comment("Form Four, Sunflower: radius the barrage rains across.")
        public double sunflowerArea = 16.0D;
        @Comment("Form Four, Sunflower: range it is planted and aimed in.")
        public double sunflowerRange = 48.0D;
        @Comment("Form Four, Sunflower: whether seeds break blocks (also needs the skill grief gamerule).")
        public boolean sunflowerBreaksBlocks = false;
        @Comment("Form Five, Increase: magicule cost.")
        public double increaseCost = 15000.0D;
        @Comment("Form Five, Increase: cooldown in seconds.")
        public int increaseCooldown = 40;
        /**
         * 6 volleys of 8 give 48 spears fired, twice the 24 in increaseArmy. The six volleys span
         * 5 gaps of 16 ticks, so 80 ticks.
         */
        @Comment("Form Five, Increase: spears in the army.")
        public int increaseArmy = 24;
        @Comment("Form Five, Increase: volleys it fires.")
        public int increaseVolleys = 6;
        @Comment("Form Five, Increase: spears in each volley.")
        public int increasePerVolley = 8;
        @Comment("Form Five, Increase: ticks between volleys.")
        public int increaseInterval = 16;
        @Comment("Form Five, Increase: damage per spear.")
        public double increaseDamage = 180.0D;
        @Comment("Form Five, Increase: spear speed in blocks per tick.")
        public double increaseSpeed = 3.5D;
        @Comment("Form Five, Increase: range of each volley.")
        public double increaseRange = 64.0D;
        @Comment("Form Five, Increase: length of each spear in blocks.")
        public double increaseSize = 4.0D;
        @Comment("Form Six, Yggdra Cloth: magicule cost.")
        public double yggdraCost = 15000.0D;
        @Comment("Form Six, Yggdra Cloth: cooldown in seconds.")
        public int yggdraCooldown = 60;
        /**
         * 900 ticks is 45 seconds, against a 60-second cooldown.
         */
        @Comment("Form Six, Yggdra Cloth: ticks it is worn.")
        public int yggdraDuration = 900;
        @Comment("Form Six, Yggdra Cloth: armour granted.")
        public double yggdraArmor = 30.0D;
        @Comment("Form Six, Yggdra Cloth: armour toughness granted.")
        public double yggdraToughness = 12.0D;
        @Comment("Form Six, Yggdra Cloth: attack damage granted by the forearm blades.")
        public double yggdraAttack = 25.0D;
        @Comment("Form Six, Yggdra Cloth: extra melee reach in blocks.")
        public double yggdraReach = 1.5D;
        /**
         * This is a 0..1 share, not a percent. At 0.35, a 100-damage hit lands as 65.
         */
        @Comment("Form Six, Yggdra Cloth: share of incoming damage it shrugs off (0..1).")
        public double yggdraReduction = 0.35D;
        /**
         * At 0.6, a 100-damage melee hit also deals 60 to each enemy within 3.5 blocks of the
         * target.
         */
        @Comment("Form Six, Yggdra Cloth: share of each melee hit the blades also deal to enemies around the target.")
        public double yggdraCleave = 0.6D;
        @Comment("Form Six, Yggdra Cloth: radius of the blade cleave.")
        public double yggdraCleaveRadius = 3.5D;
    }

    public NightmareUltSkillConfig.Phaethon Phaethon = new NightmareUltSkillConfig.Phaethon();
    /**
     * Phaethon needs no minimum EP here. Its only feat is the coreflame count.
     */
    public static class Phaethon extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Phaethon, Lord of Burning Roads.")
        public double mpAcquirement = 600000.0D;
        @Comment("Whether Phaethon, Lord of Burning Roads can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Comment("Coreflames that must be taken in to evolve Deliverer.")
        public int coreflames = 6;
    }

    public NightmareUltSkillConfig.Prometheus Prometheus = new NightmareUltSkillConfig.Prometheus();
    /**
     * The acquirement cost is 1,200,000, twice that of the other ultimates here. coreflames counts
     * those taken in while holding Phaethon.
     */
    public static class Prometheus extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Prometheus, King of Core Flames.")
        public double mpAcquirement = 1_200_000.0D;
        @Comment("Whether Prometheus, King of Core Flames can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Comment("Coreflames that must be taken in to evolve Phaethon.")
        public int coreflames = 12;
        /**
         * The default of 1 means a single Khaslana form that ends with the final hit on a boss is
         * enough.
         */
        @Comment("Khaslana forms that must end by killing a boss with the final hit.")
        public int bossEndings = 1;
    }

    public NightmareUltSkillConfig.Persephone Persephone = new NightmareUltSkillConfig.Persephone();
    public static class Persephone extends NightmareUltSkillConfig.Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Persephone, Lord of Midsummer.")
        public double mpAcquirement = 600000.0D;
        @Comment("Whether Persephone, Lord of Midsummer can be obtained naturally.")
        public boolean enableUltimateEvolution = true;
        @Comment("Minimum EP to evolve Concerto into Persephone, Lord of Midsummer.")
        public double minEp = 400000.0D;
        /**
         * This is the only section whose requireAwakening defaults to true.
         */
        @Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
        public boolean requireAwakening = true;
        @Comment("Total Encore earned from ally critical hits (with Concerto) to evolve.")
        public int encoreEarned = 1000;
        /**
         * A concerto that gets broken does not count, even if it was later closed.
         */
        @Comment("Concertos played to the end or closed by Sweet Dream Encore, without being broken, to evolve.")
        public int concertsFinished = 20;
        @Comment("Enemies hit by Sweet Dream Encore to evolve.")
        public int sweetDreamHits = 200;
    }

    public NightmareUltSkillConfig.HerrittLordOfTheMind HerrittLordOfTheMind = new NightmareUltSkillConfig.HerrittLordOfTheMind();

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


    public static class Abaddon extends Default {

        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("Magicule cost to acquire Abaddon, King of Destruction.")
        public double mpAcquirement = 750000.0D;

        @Comment("Mob kills required (minecraft:global mob_kills stat).")
        public int mobKillsRequired = 1500;

        @Comment("Human kills required (Tensura existence human kill counter).")
        public int humanKillsRequired = 250;

        @Comment("Max nihility granted while Nihility Supply is active.")
        public double maxNihility = 25000.0D;

        /**
         * Sits below maxNihility (10,000 of 25,000), so the overload band exists with the
         * defaults.
         */
        @Comment("Nihility overload threshold (void damage per second above this).")
        public double nihilityOverloadThreshold = 10000.0D;

        @Comment("Void damage per second while above overload threshold.")
        public double nihilityVoidPerSecond = 50.0D;

        /**
         * Example: filling the default 25,000 nihility takes 250,000 spatial damage.
         */
        @Comment("Spatial damage dealt required per 1 nihility generated.")
        public double nihilityPerSpatialDamage = 10.0D;

        /**
         * The annotation above covers only the MP field. The AP multiplier on the next line
         * carries no comment of its own.
         */
        @Comment("Limit Breaker MP/AP regen multiplier.")
        public double limitBreakerMpRegenMulti = 30.0D;
        public double limitBreakerApRegenMulti = 30.0D;

        /**
         * Example: a base max of 100,000 MP gives a cap of 250,000 MP at 2.5.
         */
        @Comment("Limit Breaker max MP cap as multiplier of base max (2.5 = 250%).")
        public double limitBreakerMpCapMultiplier = 2.5D;

        /**
         * Fraction of max, not an absolute amount. With 100,000 max MP, overflow starts at 99,000
         * MP.
         */
        @Comment("Start MP overflow generation when current MP >= this fraction of max.")
        public double limitBreakerOverflowThreshold = 0.99D;

        /**
         * Example: with 100,000 max MP, 0.03 adds 3,000 MP per skill-second.
         */
        @Comment("MP overflow per skill-second while above threshold (fraction of max).")
        public double limitBreakerOverflowRatePerSecond = 0.03D;

        @Comment("Rapture nihility drain per skill-second.")
        public double raptureNihilityDrainPerSecond = 100.0D;

        /**
         * A full rapture at the default drain uses 100 × 120 = 12,000 nihility, within the 25,000
         * max.
         */
        @Comment("Rapture duration before backlash (skill-seconds).")
        public int raptureDurationSeconds = 120;

        /**
         * 600 skill-seconds is ten minutes. The debuff below lasts three times as long (1800 =
         * thirty minutes).
         */
        @Comment("Whole-skill cooldown after rapture backlash (skill-seconds).")
        public int raptureSkillCooldownSeconds = 600;

        @Comment("Dragon-style debuff duration after rapture (skill-seconds).")
        public int raptureDebuffDurationSeconds = 1800;

        @Comment("Rapture aura radius for judgment-style debuffs on nearby foes.")
        public double raptureAuraRadius = 8.0D;

        @Comment("Whether Abaddon can be obtained naturally")
        public boolean enableUltimateEvolution = true;

    }
    public static class Nodens extends Default {

        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        /**
         * Only the standard-path cost is returned here. alternateMpAcquirement is not reached
         * through mpAcquirementCost().
         */
        @Override
        public double mpAcquirementCost() {
            return baseMpAcquirement;
        }

        @Comment("Whether Nodens can be obtained naturally")
        public boolean enableUltimateEvolution = true;

        @Comment("Whether Lucifer must have analyzed Raphael Alteration for standard evolution.")
        public boolean requireLuciferAlteration = true;

        @Comment("Base MP cost for standard Lucifer \u2192 Nodens evolution.")
        public double baseMpAcquirement = 3_400_000.0D;

        /**
         * The standard path needs more EP than the alternate one (40M against 30M). The alternate
         * path makes up for it with a higher MP cost (12.3M against 3.4M).
         */
        @Comment("Minimum max EP for standard path.")
        public double minEpStandard = 40_000_000.0D;

        @Comment("Minimum max EP for alternate path.")
        public double minEpAlternate = 30_000_000.0D;

        @Comment("Mastered skills required (standard path).")
        public int masteredSkillsRequired = 150;

        @Comment("Lucifer analyzed ultimate submodes required (standard path).")
        public int analyzedUltimateSubmodesRequired = 8;

        @Comment("Alternate path MP cost (Soul Gluttony + Skill Storage analyzed).")
        public double alternateMpAcquirement = 12_300_000.0D;

        @Comment("Max nihility from Nodens nihility bar.")
        public double maxNihility = 100_000.0D;

        @Comment("Learning points required for Catastrophic Eclipse mode.")
        public double catastrophicEclipseLearnPoints = 500.0D;

        @Comment("Cook-style max MP/aura siphon per hit (multiplied by tier fraction and damage).")
        public double eclipseAttributeSiphonMultiplier = 1.0D;

        @Comment("Whether Nodens may toggle copied subskills on or off.")
        public boolean enableCopiedSkillToggles = true;

        @Comment("Maximum copied subskills Nodens may have toggled on at once. 0 or less means unlimited.")
        public int maxCopiedSkillToggles = 0;

        /**
         * List.of() is immutable: replace the whole list rather than adding to it, or the add
         * throws UnsupportedOperationException.
         */
        @Comment("Copied skill IDs Nodens may not toggle on. Format: modid:skill_name")
        public List<String> copiedSkillToggleBlacklist = List.of();
    }

    public static class Agni extends Default {

        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("Magicule cost to acquire Agni.")
        public double mpAcquirement = 5_000_000.0D;

        @Comment("Blaze powder uses required to evolve Raguel into Agni.")
        public int evolutionBlazePowderEaten = 10;

        /**
         * Example: an owner with 1,000,000 max EP can instakill targets below 500,000 max EP with
         * an ultimate, or below 600,000 without one.
         */
        @Comment("Target max EP must be below this fraction of owner max EP to instakill (has ultimate). 0.5 = 50%.")
        public double blastBlowKillEpRatioUltimate = 0.5D;

        @Comment("Target max EP must be below this fraction of owner max EP to instakill (no ultimate). 0.6 = 60%.")
        public double blastBlowKillEpRatioNoUltimate = 0.6D;

        @Comment("Flame damage on non-instakill Blast Blow hit (unmastered).")
        public float blastBlowFlameDamage = 50.0F;

        @Comment("Flame damage on non-instakill Blast Blow hit (mastered).")
        public float blastBlowFlameDamageMastered = 100.0F;

        @Comment("Whether Agni can be obtained naturally")
        public boolean enableUltimateEvolution = true;


    }

    public static class Balin extends Default {

        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("The Cost for the Ultimate Skill: Balin.")
        public double mpAcquirement = 2500000.0D;

        @Comment("Whether Balin can be obtained naturally")
        public boolean enableUltimateEvolution = true;

        @Comment("Souls required to evolve Coffin of Darkness into Balin.")
        public int evolutionSouls = 25000;

        /**
         * This value and the durations and cooldowns below are in seconds. reflectTrackingTicks is
         * in ticks: 200 ticks is ten seconds at 20 ticks per second.
         */
        @Comment("The Cooldown of Assault Mode's revival in seconds.")
        public int assaultCooldown = 1200;

        @Comment("The duration of Assault Mode in seconds.")
        public int assaultDuration = 400;

        @Comment("The flame and darkness damage bonus of Hellblaze Manipulation. 0.25 = 25%")
        public double hellblazeBonus = 0.25D;

        @Comment("The Cost of Full Counter.")
        public double fullCounterCost = 50000.0D;

        @Comment("The radius of Full Counter in blocks.")
        public double fullCounterRadius = 3.0D;

        @Comment("The damage multiplier of Full Counter.")
        public double reflectMultiplier = 4.0D;

        @Comment("The damage multiplier of Full Counter when mastered.")
        public double reflectMultiplierMastered = 8.0D;

        @Comment("The Cooldown of Full Counter and Counter Vanish in seconds.")
        public int fullCounterCooldown = 5;

        @Comment("Ticks a reflected projectile homes for.")
        public int reflectTrackingTicks = 200;

        @Comment("The dark damage bonus of Dark Prominence. 0.2 = 20%")
        public double prominenceBonus = 0.2D;

        @Comment("The dark damage bonus of Dark Prominence when mastered.")
        public double prominenceBonusMastered = 0.4D;

        @Comment("The Cost of Divine Slayer.")
        public double slayerCost = 10000.0D;

        @Comment("The Cooldown of Divine Slayer in seconds.")
        public int slayerCooldown = 60;

        @Comment("The range of Divine Slayer in blocks.")
        public double slayerRange = 15.0D;

        @Comment("The bonus hits of Divine Slayer.")
        public int slayerBonusHits = 5;

        @Comment("The bonus hits of Divine Slayer when mastered.")
        public int slayerBonusHitsMastered = 10;

        @Comment("The Cost of Physical Clone.")
        public double cloneCost = 25000.0D;

        @Comment("The Cooldown of Physical Clone in seconds.")
        public int cloneCooldown = 30;

        /**
         * Stored as a fraction despite the word "Percent". 0.1 gives a clone 100,000 EP from a
         * user with 1,000,000.
         */
        @Comment("Percent of the user's EP given to the Physical Clone.")
        public double cloneEpRatio = 0.1D;

        @Comment("The Cost of Revenge Counter.")
        public double revengeCost = 20000.0D;

        @Comment("The Cooldown of Revenge Counter in seconds.")
        public int revengeCooldown = 10;

        @Comment("The damage multiplier of Revenge Counter.")
        public double revengeMultiplier = 1.0D;

        /**
         * Lower bound of the burst-radius range that revengeMaxRadius closes.
         */
        @Comment("The min burst radius of Revenge Counter in blocks.")
        public double revengeMinRadius = 3.0D;

        @Comment("The max burst radius of Revenge Counter in blocks.")
        public double revengeMaxRadius = 32.0D;

        @Comment("The Cost of Trillion Dark.")
        public double trillionCost = 100000.0D;

        @Comment("The Cooldown of Trillion Dark in seconds.")
        public int trillionCooldown = 45;

        @Comment("The range of Trillion Dark in blocks.")
        public double trillionRange = 30.0D;

        @Comment("The spheres of a fully charged Trillion Dark.")
        public int trillionOrbs = 40;

        @Comment("The spheres of a fully charged Trillion Dark when mastered.")
        public int trillionOrbsMastered = 60;

        /**
         * Example: with 20 weapon damage, each sphere deals 8. A full 40-sphere charge can deal up
         * to 320 if every sphere hits.
         */
        @Comment("The damage of each sphere as a ratio of the user's weapon damage.")
        public double trillionDamageRatio = 0.4D;

        @Comment("The radius in blocks of each sphere's burst.")
        public double trillionSplashRadius = 2.0D;

    }

    public static class Galatine extends Default {

        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("Magicule cost to acquire Galatine.")
        public double mpAcquirement = 4_500_000.0D;

        @Comment("Whether Sunshine can evolve into Galatine.")
        public boolean enableUltimateEvolution = true;

        @Comment("Minimum max EP required to evolve Sunshine into Galatine.")
        public double evolutionMinEp = 3_000_000.0D;

        /**
         * Entries use the namespace:path form. The default list is immutable, so assign a new list
         * to change it.
         */
        @Comment("Entity ids that count as a True Demon Lord when slain (any entity whose existence is a True Demon Lord also counts).")
        public List<String> trueDemonLordEntities = List.of(
                "trnightmare:sentient_boss_gii_crimson",
                "trnightmare:sentient_boss_milim_wrath");

        /**
         * Example: -25 leaves attack at 75% of base. 100 doubles it.
         */
        @Comment("Pinnacle of Creation attack damage, percent of base attack (100 = doubled base, -25 = a quarter less): sunrise")
        public double attackPercentSunrise = 25.0D;

        @Comment("Pinnacle of Creation attack damage percent: day")
        public double attackPercentDay = 50.0D;

        @Comment("Pinnacle of Creation attack damage percent: noon")
        public double attackPercentNoon = 100.0D;

        @Comment("Pinnacle of Creation attack damage percent: afternoon")
        public double attackPercentAfternoon = 50.0D;

        @Comment("Pinnacle of Creation attack damage percent: sunset")
        public double attackPercentSunset = 25.0D;

        @Comment("Pinnacle of Creation attack damage percent: night")
        public double attackPercentNight = -25.0D;

        @Comment("Pinnacle of Creation max health, percent of base max health: sunrise")
        public double healthPercentSunrise = 12.5D;

        @Comment("Pinnacle of Creation max health percent: day")
        public double healthPercentDay = 25.0D;

        @Comment("Pinnacle of Creation max health percent: noon")
        public double healthPercentNoon = 50.0D;

        @Comment("Pinnacle of Creation max health percent: afternoon")
        public double healthPercentAfternoon = 25.0D;

        @Comment("Pinnacle of Creation max health percent: sunset")
        public double healthPercentSunset = 12.5D;

        @Comment("Pinnacle of Creation max health percent: night")
        public double healthPercentNight = -25.0D;

        @Comment("Pinnacle of Creation armor, percent of base armor: sunrise")
        public double armorPercentSunrise = 12.5D;

        @Comment("Pinnacle of Creation armor percent: day")
        public double armorPercentDay = 25.0D;

        @Comment("Pinnacle of Creation armor percent: noon")
        public double armorPercentNoon = 50.0D;

        @Comment("Pinnacle of Creation armor percent: afternoon")
        public double armorPercentAfternoon = 25.0D;

        @Comment("Pinnacle of Creation armor percent: sunset")
        public double armorPercentSunset = 12.5D;

        @Comment("Pinnacle of Creation armor percent: night")
        public double armorPercentNight = -25.0D;

        /**
         * Example: against a target with three times the holder's EP, the gap is 200%, giving
         * +100% bonus.
         */
        @Comment("Pride: bonus damage per 100% of EP the target has over the holder (0.5 = +50% against a target with double the EP).")
        public double prideBonusPerGap = 0.5D;

        /**
         * Example: a gap of 400% would give +200%. That is capped at +150% first, then scaled by
         * 1.5 at noon for +225%.
         */
        @Comment("Pride: most bonus damage it can add before the sun-phase scale (1.5 = +150%).")
        public double prideMaxBonus = 1.5D;

        @Comment("Pride: scale on the bonus by sun phase: sunrise")
        public double prideScaleSunrise = 0.75D;

        @Comment("Pride: scale on the bonus: day")
        public double prideScaleDay = 1.0D;

        @Comment("Pride: scale on the bonus: noon")
        public double prideScaleNoon = 1.5D;

        @Comment("Pride: scale on the bonus: afternoon")
        public double prideScaleAfternoon = 1.0D;

        @Comment("Pride: scale on the bonus: sunset")
        public double prideScaleSunset = 0.75D;

        @Comment("Pride: scale on the bonus: night")
        public double prideScaleNight = 0.5D;

        @Comment("Pride: effects the holder cannot be given (fear, terror and intimidation).")
        public List<String> prideImmuneEffects = List.of(
                "tensura:fear", "tensura:insanity");

        @Comment("Sun Authority: flame damage multiplier. Never stacks with Flame Manipulation, Flame Domination or Grace: Sunshine's Authority; the highest one applies.")
        public double sunAuthorityMultiplier = 3.0D;

        @Comment("Sun Authority: whether it degrades flame nullification/resistance like a Flame Domination.")
        public boolean sunAuthorityDegrade = true;

        @Comment("Sun Authority: minimum max EP before it degrades resistances (0 = always).")
        public double sunAuthorityDegradeMinEp = 0.0D;

        @Comment("Sun Cleaver attack-damage multiplier: sunrise")
        public double cleaverSunrise = 3.0D;

        @Comment("Sun Cleaver attack-damage multiplier: day")
        public double cleaverDay = 5.0D;

        @Comment("Sun Cleaver attack-damage multiplier: noon")
        public double cleaverNoon = 12.0D;

        @Comment("Sun Cleaver attack-damage multiplier: afternoon")
        public double cleaverAfternoon = 5.0D;

        @Comment("Sun Cleaver attack-damage multiplier: sunset")
        public double cleaverSunset = 2.0D;

        @Comment("Sun Cleaver attack-damage multiplier: night")
        public double cleaverNight = 0.5D;

        @Comment("Sun Cleaver magicule cost.")
        public double cleaverMpCost = 5000.0D;

        @Comment("Sun Cleaver cooldown (seconds).")
        public int cleaverCooldown = 8;

        /**
         * Damage is scale times cruelSunDamagePerScale. The defaults give 500 normally, 1,000 at
         * noon and 50 at night.
         */
        @Comment("Cruel Sun power scale outside Noon / Night.")
        public int cruelSunPowerScale = 10;

        @Comment("Cruel Sun power scale at Noon.")
        public int cruelSunPowerScaleNoon = 20;

        @Comment("Cruel Sun power scale at Night.")
        public int cruelSunPowerScaleNight = 1;

        @Comment("Cruel Sun fire damage per power scale.")
        public float cruelSunDamagePerScale = 50.0F;

        /**
         * 60 ticks is three seconds at 20 ticks per second.
         */
        @Comment("Ticks Cruel Sun must be held to reach full charge.")
        public int cruelSunChargeTicks = 60;

        @Comment("Cruel Sun magicule cost.")
        public double cruelSunMpCost = 20000.0D;

        @Comment("Cruel Sun cooldown (seconds).")
        public int cruelSunCooldown = 30;

        /**
         * This is also the full-charge reference that theOneMinCharge is measured against.
         */
        @Comment("Solar Charged: ticks of daylight stored at full charge (1200 = one minute).")
        public int solarMaxCharge = 1200;

        @Comment("Solar Charged: ticks the stored daylight grants Day state when released outside daytime.")
        public int solarDayStateTicks = 1200;

        @Comment("Solar Charged: ticks held (at sunrise/day, fully charged) to enter Noon state.")
        public int solarNoonHoldTicks = 100;

        @Comment("Solar Charged: ticks of Noon state granted.")
        public int solarNoonStateTicks = 200;

        @Comment("Crazy Prominence fireballs: sunrise")
        public int prominenceSunrise = 4;

        @Comment("Crazy Prominence fireballs: day")
        public int prominenceDay = 8;

        @Comment("Crazy Prominence fireballs: noon")
        public int prominenceNoon = 12;

        @Comment("Crazy Prominence fireballs: afternoon")
        public int prominenceAfternoon = 8;

        @Comment("Crazy Prominence fireballs: sunset")
        public int prominenceSunset = 4;

        @Comment("Crazy Prominence fireballs: night")
        public int prominenceNight = 1;

        @Comment("Crazy Prominence flame damage per fireball.")
        public float prominenceDamage = 125.0F;

        @Comment("Crazy Prominence magicule cost.")
        public double prominenceMpCost = 10000.0D;

        @Comment("Crazy Prominence cooldown (seconds).")
        public int prominenceCooldown = 15;

        /**
         * Example: with the default 1,200-tick charge, at least 600 stored ticks are needed, and
         * the whole store is spent.
         */
        @Comment("The One: share of stored daylight needed to awaken it (0.5 = 50%). All stored daylight is spent.")
        public double theOneMinCharge = 0.5D;

        @Comment("The One: bonus max health.")
        public double theOneHealth = 2500.0D;

        @Comment("The One: bonus armor.")
        public double theOneArmor = 100.0D;

        @Comment("The One: bonus attack damage.")
        public double theOneAttack = 100.0D;

        /**
         * With the defaults, 90 + 30 full-charge + 30 mastery = 150, which equals
         * theOneMaxSeconds. Raising either bonus has no effect unless the cap rises too.
         */
        @Comment("The One: base duration (seconds).")
        public int theOneSeconds = 90;

        @Comment("The One: extra seconds when awakened with 100% stored daylight.")
        public int theOneFullChargeSeconds = 30;

        @Comment("The One: extra seconds once Galatine is mastered.")
        public int theOneMasterySeconds = 30;

        @Comment("The One: longest it can last (seconds).")
        public int theOneMaxSeconds = 150;

        @Comment("The One: whether the user's flame and heat damage bypasses Nullifications.")
        public boolean theOneBypassNullification = true;

        @Comment("The One: whether the user takes no flame or heat damage and cannot burn while it lasts.")
        public boolean theOneFlameImmunity = true;

        @Comment("The One: scorching aura radius in blocks (0 turns it off).")
        public double theOneAuraRadius = 8.0D;

        @Comment("The One: scorching aura flame damage to each non-allied entity per pulse.")
        public double theOneAuraDamage = 60.0D;

        /**
         * 20 ticks is one pulse per second, so the default aura deals 60 flame damage per second
         * to each target.
         */
        @Comment("The One: ticks between scorching aura pulses.")
        public int theOneAuraInterval = 20;

        @Comment("The One: seconds the scorching aura sets its victims alight.")
        public int theOneAuraBurnSeconds = 3;
        @Comment("Armor afternoon.")
        public double armorAfternoon = 4.0;
        @Comment("Armor day.")
        public double armorDay = 4.0;
        @Comment("Armor night.")
        public double armorNight = 0.0;
        @Comment("Armor noon.")
        public double armorNoon = 8.0;
        @Comment("Armor sunrise.")
        public double armorSunrise = 2.0;
        @Comment("Armor sunset.")
        public double armorSunset = 2.0;
        @Comment("Attack afternoon.")
        public double attackAfternoon = 10.0;
        @Comment("Attack day.")
        public double attackDay = 10.0;
        @Comment("Attack night.")
        public double attackNight = 0.0;
        @Comment("Attack noon.")
        public double attackNoon = 20.0;
        @Comment("Attack sunrise.")
        public double attackSunrise = 5.0;
        @Comment("Attack sunset.")
        public double attackSunset = 5.0;
        @Comment("Health afternoon.")
        public double healthAfternoon = 40.0;
        @Comment("Health day.")
        public double healthDay = 40.0;
        @Comment("Health night.")
        public double healthNight = 0.0;
        @Comment("Health noon.")
        public double healthNoon = 80.0;
        @Comment("Health sunrise.")
        public double healthSunrise = 20.0;
        @Comment("Health sunset.")
        public double healthSunset = 20.0;
    }

    public static class Belphegor extends Default {
        /**
         * Returns enableUltimateEvolution. The enableBelphegorEvolution field further down is a
         * distinct field and is not read here.
         */
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        // General

        @Comment("whether Belphegor can be obtained naturally")
        public boolean enableUltimateEvolution = true;

        /**
         * 1e6 is 1,000,000 magicules.
         */
        @Comment("The Cost for the Ultimate Skill: Belphegor.")
        public double mpAcquirement = 1e6;

        // Evolution requirements

        @Comment("Sleep count required for evolution (10 min cooldown between counts).")
        public int evolutionSleepCount = 50;

        @Comment("Stored MP on Sloth skill tag required for evolution.")
        public double evolutionSlothStoredMp = 25_000.0;

        @Comment("Minutes spent standing still on a bed required for evolution.")
        public int evolutionBedStillMinutes = 10;

        @Comment("Mob kills required for evolution.")
        public int evolutionMobKills = 1000;

        // Phantasmal Style

        @Comment("Percent of target's spiritual HP dealt by Phantasmal Style (unmastered).")
        public double phantasmalPercent = 0.025;

        /**
         * Stored as a fraction despite the word "percent": 0.05 of a target with 400 spiritual HP
         * is 20.
         */
        @Comment("Percent of target's spiritual HP dealt by Phantasmal Style (mastered).")
        public double phantasmalPercentMastered = 0.05;

        @Comment("Chance to apply one level of Drowsiness on hit (unmastered). 0.15 = 15%")
        public double phantasmalDrowsinessChance = 0.15;

        @Comment("Chance to apply one level of Drowsiness on hit (mastered). 0.30 = 30%")
        public double phantasmalDrowsinessChanceMastered = 0.30;

        /**
         * 200 ticks is 10 seconds at 20 ticks a second.
         */
        @Comment("Duration (ticks) of Drowsiness applied by Phantasmal Style.")
        public int phantasmalDrowsinessDuration = 200;

        // Fallen Catastrophe

        @Comment("Range to target for Fallen Catastrophe.")
        public double fallenCatastropheRange = 12.0;

        @Comment("Magicule cost for Fallen Catastrophe.")
        public double magiculeCostFallenCatastrophe = 50000.0;

        /**
         * Counted in skill seconds, unlike the tick-based timers in Merlin, so 10 means ten
         * seconds.
         */
        @Comment("Cooldown (skill seconds, 1 per second) for Fallen Catastrophe.")
        public int fallenCatastropheCooldown = 10;

        @Comment("Drowsiness duration (ticks) applied by Fallen Catastrophe when conditions partially met.")
        public int fallenCatastropheDrowsinessDuration = 200;

        // Fallen Thanatos

        @Comment("Range to target for Fallen Thanatos.")
        public double fallenThanatosRange = 20.0;

        /**
         * Charged on every tick the skill is held. At 20 ticks a second, 125 comes to 2,500
         * magicules a second.
         */
        @Comment("Magicule cost per tick while holding Fallen Thanatos.")
        public double magiculeCostThanatosPerTick = 125.0;

        @Comment("Drowsiness duration (ticks) applied per application by Fallen Thanatos.")
        public int fallenThanatosDrowsinessDuration = 200;

        // Fallen Strike

        @Comment("Percent of target's spiritual HP dealt by Fallen Strike (unmastered).")
        public double fallenStrikePercent = 0.05;

        @Comment("Percent of target's spiritual HP dealt by Fallen Strike (mastered).")
        public double fallenStrikePercentMastered = 0.07;

        @Comment("Magicule cost for Fallen Strike activation (in-slot).")
        public double magiculeCostFallenStrike = 10000.0;

        // True Sleep

        @Comment("Magicule cost per tick while holding True Sleep.")
        public double magiculeCostTrueSleepPerTick = 10.0;

        @Comment("HP healed per second while True Sleep is held (unmastered).")
        public double trueSleepHealHP = 100.0;

        @Comment("Spiritual HP healed per second while True Sleep is held (unmastered).")
        public double trueSleepHealSHP = 20.0;

        /**
         * Added to the flat heal: with 500 max HP, 0.10 adds 50, giving 150 HP a second.
         */
        @Comment("Additional HP percent healed per second when mastered (fraction of target's max HP).")
        public double trueSleepHealHPMasteryPercent = 0.10;

        @Comment("Additional SHP percent healed per second when mastered (fraction of max SHP).")
        public double trueSleepHealSHPMasteryPercent = 0.10;

        /**
         * At 20 ticks a second, the True Sleep per-tick cost of 10 comes to 200 magicules a
         * second, the same rate as this gain.
         */
        @Comment("Temporary MP gained per second while True Sleep is held.")
        public double trueSleepMPPerSecond = 200.0;

        @Comment("Radius to affect allies when consuming stored MP.")
        public double trueSleepAllyRadius = 15.0;

        /**
         * Charged once for each ally restored: three allies cost 3,000 temp MP.
         */
        @Comment("Cost (temp MP) per ally when restoring allies.")
        public double trueSleepAllyCostPerAlly = 1000.0;

        @Comment("HP restored to each ally when consuming stored MP.")
        public double trueSleepAllyHealHP = 2000.0;

        @Comment("Spiritual HP restored to each ally when consuming stored MP.")
        public double trueSleepAllyHealSHP = 20.0;

        @Comment("AP restored to each ally when consuming stored MP.")
        public double trueSleepAllyGainAP = 2000.0;

        @Comment("MP restored to each ally when consuming stored MP.")
        public double trueSleepAllyGainMP = 2000.0;

        @Comment("Cooldown (skill seconds, 1 per second) applied to True Sleep on release.")
        public int trueSleepCooldown = 5;

        @Comment("Whether Belphegor evolution is allowed.")
        public boolean enableBelphegorEvolution = true;
    }

    public static class Astarte extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        // General
        public boolean enableUltimateEvolution = true;
        /**
         * Underscores are only digit separators, so this is 1,900,000.
         */
        public double mpAcquirement = 1_900_000;

        // Astarte evolution requirements
        @Comment("Mastered skills required for Astarte evolution.")
        public int masteredSkillsRequired = 100;

        @Comment("Mob kills required for Astarte evolution.")
        public int mobKillsRequired = 500;

        // The Designer's Plan
        public double designersPlanLearningBonus = 12.0;

        public double designersPlanMasteryBonus = 12.0;

        public int maxMasteryForUniqueCreate = 1000;

        public double uniqueCreateMpMultiplier = 6.0;

        public double uniqueTempMasteryCost = 10000;

        public double uniquePermMasteryCost = 5000;

        public double ultimateTempMasteryCost = 8000;

        public double recycleBonusChance = 0.15;

        public double recycleBonusChanceMastered = 0.20;

        public double recycleBonusMpFraction = 0.10;

        public double recycleBonusMpFractionMastered = 0.20;

        public double furnaceRestorePercent = 0.05;

        public double furnaceRestorePercentMastered = 0.07;

        /**
         * Unlike the fraction-valued percents around it, this value is above 1.
         */
        public double furnaceMaxMpPercent = 2.5;

        public double apocryphaDrainPercent = 0.08;

        /**
         * The mastered drain is lower than the unmastered one, 0.06 against 0.08.
         */
        public double apocryphaDrainPercentMastered = 0.06;

        public double apocryphaAtkBonus = 30;

        public double apocryphaAtkBonusMastered = 60;

        public double apocryphaArmorBonus = 35;

        public double apocryphaArmorBonusMastered = 70;

        // Divine Darkness
        public double divineDarknessDamage = 100;

        public double divineDarknessDamageMastered = 250;

        public double divineDarknessMpCostPercent = 0.035;
    }

    /**
     * Astaroth's fields are separate from Belphegor's even where the names match, so changing one
     * leaves the other as it is. Some names also differ, such as fallenThanatosRadius here against
     * fallenThanatosRange there.
     */
    public static class Astaroth extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        // General

        public boolean enableUltimateEvolution = true;
        /**
         * Underscores are only digit separators, so this is 3,900,000.
         */
        public double mpAcquirement = 3_900_000;

        // Evolution requirements

        public double epRequirement = 15_000_000;

        public double belphegorStoredMpRequired = 100_000.0;

        public int heavenlyDesignUsesRequired = 10;

        public int recycleUsesRequired = 10;

        // Phantasmal Style

        public double phantasmalPercent = 0.025;

        public double phantasmalPercentMastered = 0.05;

        public double phantasmalDrowsinessChance = 0.15;

        public double phantasmalDrowsinessChanceMastered = 0.30;

        public int phantasmalDrowsinessDuration = 200;

        // Fallen Catastrophe

        public double fallenCatastropheRange = 12.0;

        public double magiculeCostFallenCatastrophe = 50_000.0;

        public int fallenCatastropheCooldown = 15;

        public int fallenCatastropheDrowsinessDuration = 200;

        // Fallen Strike

        public double fallenStrikePercent = 0.025;

        public double fallenStrikePercentMastered = 0.05;

        // Fallen Thanatos

        public double fallenThanatosRadius = 20.0;

        /**
         * 50 per tick is 1,000 magicules a second while held.
         */
        public double magiculeCostThanatosPerTick = 50.0;

        public int fallenThanatosDrowsinessDuration = 200;

        // Fallen Sleep

        public double fallenSleepHealHP = 100;

        public double fallenSleepHealSHP = 100;

        public double fallenSleepHealMasteryBonus = 0.25;

        public double fallenSleepRegenMultiplier = 150;

        public double fallenSleepStoredMpPerSecond = 1500;

        public double fallenSleepStoredMpPerSecondMastered = 3000;

        public double fallenSleepAllyStoredMpThreshold = 500_000;

        public double fallenSleepAllyMpPerSecond = 5000;

        public double fallenSleepAllyRadius = 15.0;

        public int fallenSleepCooldown = 5;

        public double magiculeCostFallenSleepPerTick = 10.0;

        public double skillCreateMpMultiplier = 8.0;

        public double uniqueTempMasteryCost = 1_000;

        public double uniquePermMasteryCost = 5_000;

        public double ultimateTempMasteryCost = 10_000;

        // Fallen World

        public int fallenWorldRadius = 32;

        /**
         * 20 ticks times 60 gives 1,200 ticks, which is one minute.
         */
        public int fallenWorldDurationTicks = 20 * 60;

        public double recycleBonusChance = 0.30;

        public double recycleBonusChanceMastered = 0.60;

        public double recycleBonusMpFraction = 0.40;

        public double recycleBonusMpFractionMastered = 0.80;

        // Fallen Lord
        public double fallenLordHolyReduction = 0.15;

        public double fallenLordSpiritualReduction = 0.15;

        // Ruination
        public double ruinationHolySpiritualDmgReduction = 0.5;

        public double ruinationHolySpiritualDmgBonus = 50.0;

        // Creation
        public double creationMpRegenPercent = 0.15;
        @Comment("Duality learning bonus.")
        public double dualityLearningBonus = 25.0;
        @Comment("Duality mastery bonus.")
        public double dualityMasteryBonus = 25.0;
        @Comment("Fallen one mp per minute.")
        public double fallenOneMpPerMinute = 10_000.0;
        @Comment("Fallen one stored mp per minute.")
        public double fallenOneStoredMpPerMinute = 5_000.0;
        @Comment("Fallen One: minutes active needed for each of the six tiers.")
        public List<Integer> fallenOneMinuteThresholds = List.of(1, 3, 5, 10, 20, 30);
        @Comment("Fallen One: damage reduction of each tier (0 - 1).")
        public List<Double> fallenOneDamageReductions = List.of(0.1, 0.2, 0.3, 0.4, 0.5, 0.6);
        @Comment("Fallen One: bonus attack damage of each tier.")
        public List<Double> fallenOneAttacks = List.of(5.0, 10.0, 20.0, 30.0, 45.0, 60.0);
        @Comment("Fallen One: bonus armor of each tier.")
        public List<Double> fallenOneArmors = List.of(2.0, 4.0, 6.0, 8.0, 12.0, 16.0);

        /** Tier values by index; an index past the configured list reads its last entry. */
        private static <T> T tier(List<T> values, int tier) {
            return values.get(Math.max(0, Math.min(tier, values.size() - 1)));
        }

        public int fallenOneMinuteThreshold(int tier) { return tier(fallenOneMinuteThresholds, tier); }
        public double fallenOneDamageReduction(int tier) { return tier(fallenOneDamageReductions, tier); }
        public double fallenOneAttack(int tier) { return tier(fallenOneAttacks, tier); }
        public double fallenOneArmor(int tier) { return tier(fallenOneArmors, tier); }
        @Comment("Fallen sleep mp regen multiplier.")
        public double fallenSleepMpRegenMultiplier = 2.0;
        @Comment("Fraction of holy damage taken away (0.3 turns 100 into 70).")
        public double holyDamageReduction = 0.3;
    }

    public Amaterasu Amaterasu = new Amaterasu();

    public static class Amaterasu extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 350_000;

        @Comment("Existence Point requirement for resistance degradation on Mastery.")
        public double degradationExistence = 800_000;

        @Comment("Magicule cost of Hundred Petals Rush.")
        public double magiculeCostPetals = 150_000;

        @Comment("Aura cost of Hundred Petals Rush.")
        public double auraCostPetals = 150_000;

        @Comment("Magicule cost of Prominence Acceleration.")
        public double magiculeCostProminence = 100_000;

        @Comment("Aura cost of Prominence Acceleration.")
        public double auraCostProminence = 50_000;

        @Comment("Damage Multiplier for Light, Heat, Flame, and Spatial damage.")
        public float damageMultiplier = 3.5F;

        /**
         * A value of 0 disables the bonus. With the +1 on mastery, the default gives level 2.
         */
        @Comment("Inspiration level gained by subordinates nearby, +1 on mastery (put 0 to disable).")
        public int inspirationLevel = 1;

        /**
         * Doubled on mastery, so the default 3.0 becomes 6.0.
         */
        @Comment("Damage Multiplier for Hundred Petals Rush (Doubled on Mastery).")
        public float petalMultiplier = 3.0F;

        @Comment("Damage Multiplier for Prominence Acceleration.")
        public float prominenceMultiplier = 10.0F;

        @Comment("Number of Subordinates required to obtain Amaterasu, Lord of Shimmering Flames.")
        public int amaterasuSubordinates = 20;

        /**
         * Written as a whole percentage, 60, not as a 0 to 1 fraction like the Belphegor percents.
         */
        @Comment("Percentage of HP required to obtain Amaterasu, Lord of Shimmering Flames.")
        public double amaterasuHealth = 60;

        /**
         * This annotated field is the one enableUltimateEvolution() returns.
         */
        @Comment("Whether Amaterasu evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public Faust Faust = new Faust();

    public static class Faust extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 750_000;

        @Comment("Level of Analytical Appraisal.")
        public int appraisalLevel = 15;

        @Comment("Level of Analytical Appraisal when Mastered.")
        public int appraisalLevelMastered = 30;

        @Comment("Critical Attack chance.")
        public double critChance = 30;

        @Comment("Dodge ignoring chance.")
        public double dodgeChanceIgnore = 40;

        @Comment("Dodge chance.")
        public double dodgeChance = 50;

        @Comment("Projectile dodge chance.")
        public double dodgeChanceProjectile = 25;

        /**
         * List.of gives an unmodifiable list that rejects null elements, so change the set by
         * assigning a new list, not by add or remove. Entries are namespaced ids in the form
         * namespace:path.
         */
        @Comment("List of blocks highlighted by Pursuit of Surprise.")
        public List<String> surpriseBlocks = List.of(
                "minecraft:tnt",
                "minecraft:tnt_minecart",
                "minecraft:end_crystal",
                "minecraft:trapped_chest",
                "minecraft:powdered_snow",
                "minecraft:sculk_sensor");

        @Comment("List of blocks highlighted by Pursuit of Treasure.")
        public List<String> treasureBlocks = List.of(
                "tensura:charybdis_core",
                "minecraft:chest",
                "minecraft:barrel",
                "minecraft:dragon_egg",
                "minecraft:ancient_debris",
                "tensura:magic_ore");

        @Comment("Level of Luck from Probability Manipulation.")
        public int luckLevel = 10;

        /**
         * An int, so only whole-number multipliers can be set. The default of 2 doubles a critical
         * hit.
         */
        @Comment("Damage Multiplier for critical hits.")
        public int critMultiplier = 2;

        @Comment("The level of Presence Sense when activated.")
        public double presenceSense = 4;

        @Comment("The bonus Presence Sense Radius when activated.")
        public double presenceRadius = 30;

        @Comment("Learning point boost")
        public int learningPoint = 10;

        @Comment("Mastery point gain")
        public int masteryPoint = 10;

        @Comment("Whether Faust evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        @Comment("Full investigations required for Faust")
        public int faustFulls = 10;
    }

    public Merlin Merlin = new Merlin();

    public static class Merlin extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule acquirement cost for Aldan (registered as trnightmare:merlin).")
        public double mpAcquirement = 1_500_000.0;

        @Comment("Whether Aldan evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        @Comment("Required mastered spells to evolve Infinity into Aldan.")
        public int masteredSpellsRequired = 20;

        @Comment("Required unique spells copied by Infinity to evolve into Aldan.")
        public int infinityCopiedSpellsRequired = 10;

        @Comment("Magic damage multiplier while Aldan is in slot.")
        public double magicDamageMultiplier = 3.0;

        @Comment("Resistance bypass level applied to magic damage while Aldan is in slot.")
        public float magicResistanceBypassLevel = 1.0F;

        @Comment("Barrier bypass level applied to magic damage while Aldan is in slot.")
        public float magicBarrierBypassLevel = 2.0F;

        /**
         * At 0.2, a spell costing 1,000 costs 200.
         */
        @Comment("Cost multiplier for spells cast through Spellbook (0.2 = 80% reduction).")
        public double spellbookCostMultiplier = 0.2;

        // Absolute Cancel

        @Comment("Absolute Cancel target range.")
        public double absoluteCancelRange = 30.0;

        @Comment("Magicule cost for Absolute Cancel.")
        public double absoluteCancelMagiculeCost = 4000.0;

        /**
         * 160 ticks is 8 seconds.
         */
        @Comment("Absolute Cancel cooldown in ticks.")
        public int absoluteCancelCooldownTicks = 160;

        /**
         * 60 ticks is three seconds of holding.
         */
        @Comment("Analyze hold requirement in ticks before copying.")
        public int analyzeHoldTicks = 60;

        @Comment("Analyze range in blocks.")
        public double analyzeRange = 30.0;

        @Comment("Magicule cost for Analyze.")
        public double analyzeMagiculeCost = 2000.0;

        /**
         * 120 ticks is 6 seconds.
         */
        @Comment("Analyze cooldown in ticks.")
        public int analyzeCooldownTicks = 120;

        /**
         * 20 ticks is one second.
         */
        @Comment("Copy cooldown in ticks while Aldan toggle is on.")
        public int copyCooldownTicks = 20;

        // Chrono Coffin

        @Comment("Chrono Coffin duration in ticks.")
        public int chronoDurationTicks = 140;

        /**
         * Twice the unmastered 140, so 14 seconds instead of 7.
         */
        @Comment("Chrono Coffin duration in ticks when mastered.")
        public int chronoDurationTicksMastered = 280;

        /**
         * Measured from the centre, so each side of the area is twice this value.
         */
        @Comment("Chrono Coffin half-width in blocks (32 = 64x64 area).")
        public int chronoHalfWidth = 32;

        @Comment("Magicule cost for Chrono Coffin.")
        public double chronoMagiculeCost = 12000.0;

        /**
         * 600 ticks is 30 seconds.
         */
        @Comment("Chrono Coffin cooldown in ticks.")
        public int chronoCooldownTicks = 600;
    }

    public Solomon Solomon = new Solomon();

    public static class Solomon extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule acquirement cost for Solomon, King of the Ars Goetia.")
        public double mpAcquirement = 3_500_000.0;

        @Comment("Whether Lemegeton can evolve into Solomon.")
        public boolean enableUltimateEvolution = true;

        @Comment("Mastered spells required to evolve Lemegeton into Solomon.")
        public int masteredSpellsRequired = 40;

        @Comment("Soul Essence required in the inventory to evolve.")
        public int soulEssenceRequired = 125;

        @Comment("Daemon Essence required in the inventory to evolve.")
        public int daemonEssenceRequired = 125;

        @Comment("Elder Essence required in the inventory to evolve.")
        public int elderEssenceRequired = 27;

        @Comment("Grimoire (Special A) required in the inventory to evolve.")
        public int specialAGrimoiresRequired = 7;

        /**
         * 1.2e7 is 12,000,000 EP.
         */
        @Comment("Minimum EP required to evolve.")
        public double epRequired = 1.2e7;

        /**
         * 300 seconds is five minutes. The same floor is forced onto every mode of the ability.
         */
        @Comment("Magic Cancel: minimum cooldown (seconds) forced onto every mode of the ability that hit you.")
        public int magicCancelDuration = 300;

        @Comment("Magic Cancel: cooldown (seconds) before Magic Cancel can trigger again.")
        public int magicCancelCooldown = 60;

        @Comment("Magic Cancel: whether the hit that triggers Magic Cancel is also negated.")
        public boolean magicCancelNegatesHit = true;

        @Comment("Absolute Magic Control: multiplier on Spell damage taken while in slot.")
        public double spellDamageTakenMultiplier = 0.5;

        @Comment("Absolute Magic Control: multiplier on Magic, Holy and Spiritual damage dealt while in slot.")
        public double magicDamageDealtMultiplier = 2.0;

        @Comment("Goetic Seal: magicule cost.")
        public double sealMagiculeCost = 100_000.0;

        @Comment("Goetic Seal: targeting range in blocks.")
        public double sealRange = 30.0;

        /**
         * A target with 1,000,000 EP has 400,000 sealed, and the same amount is taken from the
         * user.
         */
        @Comment("Goetic Seal: fraction of the target's EP sealed away (and taken from the user).")
        public double sealEpFraction = 0.40;

        /**
         * 0 leaves no cooldown between seals.
         */
        @Comment("Goetic Seal: cooldown (seconds) after placing a seal.")
        public int sealCooldown = 0;

        @Comment("Key of Demons: how far (blocks) to look for Daemon and Demon subordinates when the key is opened.")
        public double keyScanRadius = 64.0;

        @Comment("Key of Demons: how many subordinates can be stored at once.")
        public int keyMaxStored = 72;

        @Comment("Earl: cooldown (seconds) of the Magic Cancel bestowed on the Earl.")
        public int earlMagicCancelCooldown = 600;

        /**
         * A hit of 100 magic damage lands as 40.
         */
        @Comment("Prince: multiplier on Magic damage taken by the Prince (0.4 = 60% reduction).")
        public double princeMagicDamageTakenMultiplier = 0.4;

        /**
         * Same List.of rules as the Faust lists: unmodifiable and null-free. These ids add to the
         * race tag; they do not replace it.
         */
        @Comment("Race ids treated as Demons for the Key of Demons, on top of the tensura:daemon race tag.")
        public List<String> demonRaces = List.of(
                "trnightmare:lower_class_demon", "trnightmare:mid_class_demon",
                "trnightmare:high_class_demon", "trnightmare:hell_rizer",
                "trnightmare:ten_commandments", "trnightmare:royal_demon",
                "trnightmare:demon_prince", "trnightmare:demon_knight",
                "trnightmare:knight_black", "trnightmare:lesser_daemonic_dragon",
                "trnightmare:medium_daemonic_dragon", "trnightmare:arch_daemonic_dragon",
                "trnightmare:daemonic_dragon_lord", "trnightmare:devil_dragon_lord",
                "trnightmare:demonoid", "trnightmare:divine_demonoid");

        /**
         * Unmodifiable and null-free like the race list. These ids add to the entity tag.
         */
        @Comment("Entity ids treated as Demons for the Key of Demons, on top of the tensura:daemons entity tag.")
        public List<String> demonEntities = List.of(
                "trnightmare:red_demon", "trnightmare:grey_demon");
    }

    public Grimoire Grimoire = new Grimoire();

    public static class Grimoire extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 300_000;

        @Comment("Cooldown for Knowledge Browsing")
        public int browseCooldown = 30;

        @Comment("Cooldown for Concept Sharing")
        public int shareCooldown = 30;

        @Comment("Number of Spells Grimoire can cast at one time")
        public int grimoireMultiCasting = 2;

        @Comment("Learning point boost")
        public int learningPoint = 14;

        @Comment("Mastery point gain")
        public int masteryPoint = 14;

        @Comment("Human Kills required for Grimoire")
        public int grimoireKills = 15_000;

        @Comment("Aspectual Magics required for Grimoire")
        public int grimoireMagics = 20;

        @Comment("Whether Grimoire evolution is allowed.")
        public boolean enableUltimateEvolution = true;

    }

    public Necronomicon Necronomicon = new Necronomicon();

	public static class Necronomicon extends Default {

		/**
		 * The getter shares its name with the field below. Java keeps field and method names
		 * apart, so renaming one does not rename the other.
		 */
		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("Magicule Acquirement Cost.")
		public double mpAcquirement = 300000;
		/**
		 * Percent on a 0 to 100 scale, so 90 means 90%. The King in Yellow ratios below use
		 * fractions of 1 instead, where 0.10 means 10%.
		 */
		@Comment("EP percentage targets must be below to use Dominate Death")
		public double dominatePercentage = 90;
		@Comment("Dominate Death Duration in minutes, halved if resisted.")
		public int dominateDuration = 30;
		@Comment("Cooldown for Dominate Death")
		public int dominateCooldown = 120;
		@Comment("Radius in blocks Dominate Death reaches.")
		public double dominateRadius = 32;
		/**
		 * At 20 ticks a second, 200 ticks is a 10 second hold.
		 */
		@Comment("Ticks Dominate Death must be held before it takes hold.")
		public int dominateHoldTicks = 200;
		@Comment("EP percentage players must be below for Release Death to kill them (no Spiritual Attack Resistance)")
		public double releasePlayer = 50;
		@Comment("EP percentage players must be below for Release Death to kill them (with Spiritual Attack Resistance)")
		public double releasePlayerResist = 75;
		@Comment("Soul Points gained for every undead mob Release Death converts.")
		public int releaseSoulsPerUndead = 10;
		/**
		 * An undead at 25,000 EP would add 25 to the base 10 from releaseSoulsPerUndead.
		 */
		@Comment("Extra Soul Points gained per 1,000 EP of each undead Release Death converts.")
		public int releaseSoulsPerThousandEP = 1;
		@Comment("Soul Points gained for every player Release Death converts.")
		public int releaseSoulsPerPlayer = 100;
		/**
		 * 60 ticks is a 3 second hold.
		 */
		@Comment("Ticks Create Undeath must be held before the undead rises.")
		public int createHoldTicks = 60;
		@Comment("Ally Boost level Immortal Army gives undead subordinates.")
		public int immortalArmyLevel = 3;
		@Comment("Ally Boost level Immortal Army gives undead subordinates once Necronomicon is mastered.")
		public int immortalArmyMasteredLevel = 6;
		@Comment("Cooldown for Release Death")
		public int releaseCooldown = 30;
		/**
		 * Thresholds rise from 500 to 1,000 to 3,000, from Death Knight to Death Reaper.
		 */
		@Comment("Souls required for Death Knight (Create Undeath)")
		public int knightSouls = 500;
		@Comment("Souls required for Imitation Lich (Create Undeath)")
		public int lichSouls = 1000;
		@Comment("Souls required for Death Reaper (Create Undeath)")
		public int reaperSouls = 3000;
		@Comment("Cooldown for Create UnDeath")
		public int createCooldown = 30;
		@Comment("Number of Spells Necronomicon can cast at one time")
		public int necroMultiCasting = 2;
		@Comment("Learning point boost")
		public int learningPoint = 14;
		@Comment("Mastery point gain")
		public int masteryPoint = 14;
		@Comment("Human Kills required for Necronomicon")
		public int necroKills = 45000;
		@Comment("Aspectual Magics required for Necronomicon")
		public int necroMagics = 20;
		@Comment("Alignment Changes required for Necronomicon")
		public int necroAlignChanges = 50;
		@Comment("Legion Changes required for Necronomicon")
		public int necroLegionChanges = 50;
		@Comment("Whether Necronomicon evolution is allowed.")
		public boolean enableUltimateEvolution = true;

	}

	public Hastur Hastur = new Hastur();

	public static class Hastur extends Default {

		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("Magicule cost to acquire Hastur, Lord of Star Wind.")
		public double mpAcquirement = 550000;
		@Comment("Chant speed bonus while Thought Acceleration mode is toggled (Tensura Thought Accel uses +2 for x3).")
		public double chantSpeedBonus = 2.0;
		@Comment("Movement speed bonus while Thought Acceleration is toggled.")
		public double movementSpeed = 0.02;
		@Comment("Movement speed bonus when Thought Acceleration is toggled and mastered.")
		public double movementSpeedMastered = 0.04;
		@Comment("Attack speed bonus while Thought Acceleration is toggled.")
		public double attackSpeed = 0.40;
		@Comment("Attack speed bonus when Thought Acceleration is toggled and mastered.")
		public double attackSpeedMastered = 0.60;
		@Comment("Wind and sound damage multiplier while Sound & Wind mode is in slot (domination-style boost level).")
		public double sonicWindDominationBoost = 3.5;
		@Comment("EP requirement for wind resist degradation while Sound & Wind is in slot.")
		public double windResistDegradationEp = 100_000;
		@Comment("Resistance degradation while Sound & Wind is in slot.")
		public double resistanceDegradation = 1;
		@Comment("Sprint stacks required before black wind activates.")
		public int turbulenceStacksForBlackWind = 3;
		@Comment("Extra max sprint stacks while Apocalypse Howling is held.")
		public int apocalypseExtraTurbulenceStacks = 5;
		@Comment("Sprint stacks to trigger Death Storm while Apocalypse Howling is held.")
		public int apocalypseDeathStormStacks = 5;
		/**
		 * At the defaults black wind needs 3 stacks × 20 ticks, which is 3 seconds of sprinting.
		 */
		@Comment("Player ticks of sprinting required per turbulence stack (20 = one second).")
		public int sprintTicksPerStack = 20;
		@Comment("Max movement speed ramp from turbulence stacks (ADD_MULTIPLIED_TOTAL).")
		public double turbulenceSpeedRampMax = 1.15;
		@Comment("Extra speed ramp while Apocalypse Howling is held (added to turbulence ramp).")
		public double apocalypseExtraSpeedRamp = 0.45;
		/**
		 * With the defaults the two ramps add to 1.15 + 0.45 = 1.60, which stays under this cap of
		 * 1.65. Raise either ramp and the cap starts to bind.
		 */
		@Comment("Hard cap on total speed multiplier while Apocalypse Howling is held (1.0 + this).")
		public double apocalypseMaxSpeedRamp = 1.65;
		/**
		 * 12 ticks is 0.6 seconds between strikes on the same target.
		 */
		@Comment("Ticks between apocalypse lightning collision strikes per target.")
		public int apocalypseStrikeCooldownTicks = 12;
		/**
		 * The default 3 gives effect amplifier 2.
		 */
		@Comment("Presence concealment amplifier while Apocalypse Howling has black-wind stacks (level = value, effect amp = value - 1).")
		public int apocalypsePresenceConcealmentLevel = 3;
		/**
		 * A user with 40 max HP gets 140 barrier points. An ally with 20 max HP gets 0.75 × 20 =
		 * 15.
		 */
		@Comment("Self multilayer barrier points multiplier (max HP).")
		public double barrierSelfMultiplier = 3.50;
		@Comment("Ally multilayer barrier points multiplier (max HP).")
		public double barrierAllyMultiplier = 0.75;
		@Comment("Multilayer barrier cooldown in seconds.")
		public int barrierCooldown = 10;
		/**
		 * At the default 5, absorbing 40 HP drains 200 magicules.
		 */
		@Comment("Magicule drained per 1 HP absorbed by multilayer barrier.")
		public double barrierMpPerDamage = 5;
		@Comment("Black wind aura radius.")
		public double blackWindRadius = 4.0;
		/**
		 * 5 ticks lets one target be hit 4 times a second. The apocalypse aura's 4 ticks allows 5.
		 */
		@Comment("Ticks between black wind aura hits per target.")
		public int blackWindHitIntervalTicks = 5;
		@Comment("Scale on black wind aura damage (attack + BPS formula).")
		public float blackWindAuraDamageScale = 1.0f;
		@Comment("Apocalypse aura radius while held.")
		public double apocalypseAuraRadius = 6.0;
		@Comment("Ticks between apocalypse aura hits.")
		public int apocalypseHitIntervalTicks = 4;
		@Comment("Scale on apocalypse aura damage.")
		public float apocalypseAuraDamageScale = 1.25f;
		@Comment("Black lightning damage on Apocalypse release.")
		public float apocalypseReleaseDamage = 150.0f;
		@Comment("Radius for Apocalypse release black lightning.")
		public double apocalypseReleaseRadius = 12.0;
		@Comment("Sprint stacks before collision ram damage applies.")
		public int ramMinSprintTicks = 3;
		@Comment("Entity search inflate for collision ram.")
		public double ramSearchInflate = 0.65;
		@Comment("Per-target collision cooldown (ticks).")
		public int perTargetCollisionCooldownTicks = 8;
		@Comment("Max step height bonus at full sprint stacks.")
		public double stepHeightFromSprintMax = 2.5;
		@Comment("Extra step surge when speed multiplier exceeds highSpeedThreshold.")
		public double stepSurgeMin = 0.5;
		@Comment("Additional step surge at max speed ramp.")
		public double stepSurgeExtra = 1.5;
		@Comment("Speed multiplier threshold for step surge.")
		public double highSpeedThreshold = 1.35;
		@Comment("Scale on black-wind collision damage (turbulence).")
		public float blackWindCollisionDamageScale = 1.0f;
		@Comment("Scale on apocalypse collision black lightning damage.")
		public float apocalypseCollisionDamageScale = 1.0f;
		public ResourceLocation speedModifierId = ResourceLocation.fromNamespaceAndPath("trnightmare", "hastur_turbulence_speed");
		@Comment("Named subordinates required for Hastur.")
		public int hasturSubs = 30;
		@Comment("Mastered Skills required for Hastur.")
		public int hasturSkills = 35;
		@Comment("Whether Hastur can be obtained naturally")
		public boolean enableUltimateEvolution = true;
	}

	public KingInYellow KingInYellow = new KingInYellow();

	public static class KingInYellow extends Default {

		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("The Cost for the Ultimate Skill: King in Yellow.")
		public double mpAcquirement = 666_000;
		@Comment("Number of subordinates required for King in Yellow.")
		public int requiredSubordinates = 25;
		@Comment("Number of mastered skills required for King in Yellow.")
		public int requiredMasteredSkills = 35;
		@Comment("Whether King in Yellow can be obtained naturally")
		public boolean enableUltimateEvolution = true;
		@Comment("The radius of Carcosa (in blocks).")
		public double carcosaRadius = 24.0;
		@Comment("The duration of Carcosa (in seconds).")
		public int carcosaDurationSeconds = 60;
		/**
		 * At 0, Carcosa takes no magicules.
		 */
		@Comment("The Cost of Carcosa.")
		public double carcosaMagiculeCost = 0;
		@Comment("The Cooldown of Carcosa (in seconds).")
		public int carcosaCooldown = 120;
		/**
		 * 100 ticks is 5 seconds. Phantom of Truth's 600 ticks below is 30 seconds.
		 */
		@Comment("The duration of Carcosa's afflictions (in ticks).")
		public int carcosaAfflictionTicks = 100;
		@Comment("The range of the Yellow Sign (in blocks).")
		public double yellowSignRange = 16.0;
		/**
		 * With an owner at 1,000,000 EP a target needs under 100,000 EP, or under 50,000 with the
		 * resisted ratio below.
		 */
		@Comment("EP threshold for the Yellow Sign (targetEP < ownerEP * threshold).")
		public double yellowSignEpRatio = 0.10;
		@Comment("EP threshold for the Yellow Sign on targets with Spiritual Attack Resistance.")
		public double yellowSignResistedEpRatio = 0.05;
		@Comment("Whether the Yellow Sign can be used on players.")
		public boolean yellowSignAffectsPlayers = false;
		@Comment("The Cooldown of the Yellow Sign (in seconds).")
		public int yellowSignCooldown = 5;
		@Comment("The Cooldown of Avatar (in seconds).")
		public int avatarCooldown = 600;
		@Comment("The percent of max HP, SHP and EP the user has after Avatar. 0.5 = 50%")
		public double avatarRestoreFraction = 0.5;
		@Comment("The range of Phantom of Truth (in blocks).")
		public double phantomRange = 24.0;
		@Comment("The Cost of Phantom of Truth.")
		public double phantomMagiculeCost = 50_000;
		/**
		 * With an owner at 1,000,000 EP the instant kill reaches targets under 350,000 EP.
		 */
		@Comment("EP threshold for Phantom of Truth to kill instantly (targetEP < ownerEP * threshold).")
		public double phantomKillEpRatio = 0.35;
		@Comment("The duration of Phantom of Truth's afflictions (in ticks).")
		public int phantomAfflictionTicks = 600;
		@Comment("The Cooldown of Phantom of Truth (in seconds).")
		public int phantomCooldown = 30;
		@Comment("The range of Twin Suns of Carcosa (in blocks).")
		public double twinSunsRange = 64.0;
		@Comment("The Cost of Twin Suns of Carcosa.")
		public double twinSunsMagiculeCost = 500_000;
		@Comment("The Cooldown of Twin Suns of Carcosa (in seconds).")
		public int twinSunsCooldown = 180;
		@Comment("The illusion damage each sun deals to its target.")
		public double twinSunsDamage = 15000;
		@Comment("The direct spiritual damage each sun deals to its target.")
		public double twinSunsSpiritualDamage = 1500;
		@Comment("The radius each sun's impact reaches around the target (in blocks).")
		public double twinSunsSplashRadius = 8.0;
		/**
		 * Bystanders take a quarter, so 15,000 illusion damage becomes 3,750 for each sun that
		 * catches them.
		 */
		@Comment("The share of a sun's damage dealt to others caught in the impact. 0.25 = 25%")
		public double twinSunsSplashFraction = 0.25;
		/**
		 * The first sun lands at 50 ticks (2.5 seconds) and the second 12 ticks later, at 62
		 * ticks.
		 */
		@Comment("The time the first sun takes to fall (in ticks).")
		public int twinSunsFallTicks = 50;
		@Comment("The time between the first and second sun landing (in ticks).")
		public int twinSunsGapTicks = 12;
		@Comment("The level of Insanity from Carcosa and Phantom of Truth.")
		public int insanityAmplifier = 2;
		@Comment("The level of Fear from Carcosa and Phantom of Truth.")
		public int fearAmplifier = 4;
		@Comment("The chance for an ability to fail under Memory Loss. 0.15 = 15%")
		public double memoryLossFailChance = 0.15;
		@Comment("The seconds Memory Loss adds to every Cooldown.")
		public int memoryLossCooldownFlat = 1;
		@Comment("The Cooldown multiplier of Memory Loss.")
		public double memoryLossCooldownMultiplier = 1.2;
		/**
		 * At 1% a second a creature at full HP is drained in 100 seconds.
		 */
		@Comment("The percent of max HP Madness drains per second. 0.01 = 1%")
		public double madnessHpDrain = 0.01;
		@Comment("The percent of max SHP Madness drains per second. 0.01 = 1%")
		public double madnessShpDrain = 0.01;
		@Comment("The range Madness makes a creature search for something to attack (in blocks).")
		public double madnessAggroRadius = 16.0;
		@Comment("The time before Memory Loss or Madness can be inflicted again after it clears (in seconds).")
		public int afflictionImmunitySeconds = 60;
	}

	public Metatron Metatron = new Metatron();

	public static class Metatron extends Default {

		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("Magicule Acquirement Cost.")
		public double mpAcquirement = 950_000;
		@Comment("Percentage of magicules required to generate Spiritron Points.")
		public double spiritronReqPercent = 80.00;
		/**
		 * This is the percent paid, not the percent saved. At 80 a 25,000 magicule Disintegration
		 * costs 20,000, and Surya's 65 makes it 16,250.
		 */
		@Comment("Percentage of magicules paid if reduced.")
		public double reducedMagiculeCost = 80.00;
		@Comment("Spiritron Points required to reduce magicule costs.")
		public int spReduceRequirement = 150;
		@Comment("Number of Spiritrons generated (Unmastered).")
		public int spGenerationDefault = 5;
		@Comment("Number of Spiritrons generated (Mastered).")
		public int spGenerationMastered = 10;
		@Comment("Spiritron Points required to purify physical attacks.")
		public int spPurifyRequirement = 80;
		@Comment("Spiritron Points required to purify magic attacks.")
		public int spPurifyRequirementMagic = 200;
		@Comment("Amount of Holy Damage dealt by physical attacks (1.5x on mastery).")
		public double purifyDamage = 40.00;
		@Comment("Amount of Holy Damage dealt by spells attacks.")
		public double purifyDamageMagic = 40.00;
		@Comment("Amount Holy damage is buffed by Holy Miracle.")
		public double miracleBuff = 90.00;
		@Comment("Amount Holy damage is buffed by Holy Miracle when mastered.")
		public double miracleBuffMastered = 90.00;
		@Comment("Amount of damage dealt to user by Holy Miracle.")
		public double miracleDebuff = 25.00;
		@Comment("Amount of damage dealt to user by Holy Miracle when mastered.")
		public double miracleDebuffMastered = 15.00;
		@Comment("Spiritron Points required to cast Disintegration.")
		public int spDisintegrationRequirement = 75;
		@Comment("Magicules required to cast Disintegration.")
		public double mpDisintegrationRequirement = 25_000;
		@Comment("Amount of damage dealt by disintegration.")
		public float disintegrationDamage = 150;
		@Comment("Amount of damage dealt by disintegration Mastered.")
		public float disintegrationDamageMastered = 200;
		@Comment("Amount of damage dealt nearby disintegration.")
		public float disintegrationArea = 70;
		@Comment("Amount of damage dealt nearby disintegration.")
		public float disintegrationAreaMastered = 50;
		@Comment("Amount of Holy damage dealt by Melt Cut.")
		public double meltDamage = 90;
		@Comment("Cooldown of Melt Cut.")
		public int meltCooldown = 1;
		/**
		 * The default cap of 200 equals spPurifyRequirementMagic, so the whole unmastered pool is
		 * needed to meet that requirement.
		 */
		@Comment("Max Spiritron points on Acquirement of Metatron.")
		public int spMax = 200;
		@Comment("Max Spiritron points on mastery of Metatron.")
		public int spMaxMastered = 500;
		@Comment("Holy Spells required for Metatron.")
		public int metaSpells = 5;
		@Comment("Raids required for Metatron.")
		public int metaRaids = 7;
		@Comment("Whether Metatron evolution is allowed.")
		public boolean enableUltimateEvolution = true;
	}

	public Surya Surya = new Surya();

	public static class Surya extends Default {

		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("Magicule Acquirement Cost.")
		public double mpAcquirement = 1_500_000;
		@Comment("Percentage of magicules required to generate Spiritron Points.")
		public double spiritronReqPercent = 60.00;
		@Comment("Percentage of magicules paid if reduced.")
		public double reducedMagiculeCost = 65.00;
		@Comment("Spiritron Points required to reduce magicule costs.")
		public int spReduceRequirement = 150;
		@Comment("Number of Spiritrons generated (Unmastered).")
		public int spGenerationDefault = 10;
		@Comment("Number of Spiritrons generated (Mastered).")
		public int spGenerationMastered = 15;
		@Comment("Spiritron Points required to purify physical attacks.")
		public int spPurifyRequirement = 60;
		@Comment("Spiritron Points required to purify magic attacks.")
		public int spPurifyRequirementMagic = 150;
		@Comment("Amount of Holy Damage dealt by physical attacks (1.5x on mastery).")
		public double purifyDamage = 50.00;
		@Comment("Amount of Holy Damage dealt by spells attacks.")
		public double purifyDamageMagic = 80.00;
		@Comment("Amount Holy damage is buffed by Holy Miracle.")
		public double miracleBuff = 110.00;
		@Comment("Amount Holy damage is buffed by Holy Miracle when mastered.")
		public double miracleBuffMastered = 140.00;
		@Comment("Spiritron Points required to cast Disintegration.")
		public int spDisintegrationRequirement = 60;
		@Comment("Magicules required to cast Disintegration.")
		public double mpDisintegrationRequirement = 25_000;
		@Comment("Amount of damage dealt by disintegration.")
		public float disintegrationDamage = 250;
		@Comment("Amount of damage dealt by disintegration Mastered.")
		public float disintegrationDamageMastered = 300;
		@Comment("Amount of Holy damage dealt by Melt Cut.")
		public double meltDamage = 90;
		@Comment("True damage dealt by Disintegration Coating.")
		public float disCoatDamage = 50;
		@Comment("Cooldown of Melt Cut.")
		public int meltCooldown = 1;
		@Comment("Disintegration Coating Spiritron Requirement.")
		public int disCoatReq = 400;
		@Comment("Max Spiritron points on Acquirement of Surya.")
		public int spMax = 500;
		@Comment("Max Spiritron points on mastery of Surya.")
		public int spMaxMastered = 800;
		@Comment("Holy Spells required for Surya.")
		public int suryaSpells = 5;
		@Comment("Raids required for Surya.")
		public int suryaRaids = 15;
		@Comment("Used spiritrons required for Surya.")
		public int suryaSpiritrons = 10000;
		@Comment("Whether Surya evolution is allowed.")
		public boolean enableUltimateEvolution = true;
	}

	public Azathoth Azathoth = new Azathoth();

	public Belial Belial = new Belial();

    // --- Raphael Wisdom ---

    public static class RaphaelWisdom extends Default {
        /**
         * A field and a method may share the name enableUltimateEvolution, because Java keeps
         * fields and methods in separate namespaces. Renaming one does not rename the other.
         */
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 250_000.0;

        @Comment("Whether Raphael Wisdom evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public static class Azathoth extends Default {
        /**
         * This returns enableUltimateEvolution, not enableEvolution. The two are separate settings
         * in this class.
         */
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        // Ultimate Evolution
        @Comment("Enable Azathoth evolution.")
        public boolean enableEvolution = true;

        /**
         * With the defaults, four discounts of 5,000,000 add up to the whole 20,000,000 base.
         * Raising the discount or lowering the base can push the remainder below zero.
         */
        @Comment("Base max magicule required to acquire Azathoth (reduced per owned True Dragon ultimate).")
        public double mpAcquirement = 20_000_000.0;

        @Comment("Max magicule discount per owned True Dragon ultimate (Veldora, Velgrynd, Velzard, Velgaia).")
        public double mpDiscountPerTrueDragon = 5_000_000.0;

        /**
         * Owning at least one True Dragon ultimate lowers the EP gate by 20,000,000, from
         * 60,000,000 to 40,000,000. Keep this value at or below epRequirementNoTrueDragon, or
         * owning a dragon would raise the bar.
         */
        @Comment("Minimum total EP (non-consumed) when player owns at least one True Dragon ultimate.")
        public double epRequirement = 40_000_000.0;

        @Comment("Minimum total EP (non-consumed) when player owns no True Dragon ultimates.")
        public double epRequirementNoTrueDragon = 60_000_000.0;

        @Comment("Named subordinates required.")
        public int namedSubordinates = 100;

        @Comment("Mastered skills required.")
        public int masteredSkills = 100;

        /**
         * One value serves as both the minimum max magicule and the amount drained, so changing it
         * moves both together.
         */
        @Comment("MP cost to sacrifice a True Dragon into Azathoth after evolution (max magicule gate + drain amount).")
        public double nucleationSacrificeMp = 250_000;

        // Ultimate Moves
        @Comment("Soul Gluttony predation range.")
        public double soulGluttonyRange = 12.0;

        @Comment("Soul Gluttony base damage for mist.")
        public float soulGluttonyDamage = 50.f;

        @Comment("Soul Gluttony MP per tick while held.")
        public double soulGluttonyMpPerTick = 500.0;

        @Comment("Nihility generated per second while holding Nihility Generation.")
        public double nihilityGenPerSecond = 500.0;

        @Comment("Nihility per second while holding Nihility Generation with a named Raphael.")
        public double nihilityGenNamedRaphaelPerSecond = 5_000.0;

        @Comment("Passive Nihility per second from named Raphael when mastered.")
        public double nihilityPassivePerSecond = 500.0;

        @Comment("Imaginary Blade nihility cost.")
        public double imaginaryBladeNihility = 1_500.0;

        /**
         * The mastered cost is kept below the 1,500 base, so mastery saves 500 nihility per cast.
         */
        @Comment("Imaginary Blade nihility cost when mastered.")
        public double imaginaryBladeNihilityMastered = 1_000.0;

        @Comment("Imaginary Blade void damage per hit.")
        public float imaginaryBladeVoidDamage = 250.f;

        @Comment("Soul Nucleation nihility cost.")
        public double soulNucleationNihility = 50_000.0;

        @Comment("Cooldown (Manas skill ticks, ~one per second) after releasing Nihility Generation.")
        public int nihilityGenReleaseCooldown = 3;

        @Comment("Cooldown (Manas skill ticks, ~one per second) after releasing Darkest Void.")
        public int darkestVoidReleaseCooldown = 3;

        @Comment("Cooldown for Imaginary Space Isolation after removing Cook from the target.")
        public int imaginarySpaceIsolationCooldownSeconds = 1;

        @Comment("Chance for Imaginary Blade to pierce all Tensura defenses.")
        public float imaginaryBladePierceChance = 0.25F;

        // Null toggle degradation
        @Comment("Resistance degradation while Null toggle is active.")
        public double nullResistanceDegradation = 1.0;

        @Comment("Physical resistance degradation while Null toggle is active.")
        public double nullPhysicalResistDegradation = 1.0;

        @Comment("Dodge negate chance while Null toggle is active.")
        public double nullDodgeNegateChance = 0.5;

        // Exclusive skill acquisition
        @Comment("Enable Azathoth exclusive acquisition from slain players.")
        public boolean exclusiveAcquisitionEnabled = true;

        /**
         * For example, a base max of 1,000,000 magicule plus aura lets one acquisition consume at
         * most 900,000. A value of 1.0 would allow the whole pool.
         */
        @Comment("Maximum fraction of current base max (magicule+aura) a single acquisition may consume.")
        public double exclusiveAcquisitionLimit = 0.9;

        @Comment("Cost multiplier applied to acquired skill default magicule cost.")
        public double exclusiveAcquisitionCostMultiplier = 1.0;

        @Comment("Protect Creator/Astral/Akashic and angel line skills from Azathoth acquisition.")
        public boolean protectExclusiveSkills = true;

        @Comment("Whether azathoth can be obtained naturally")
        public boolean enableUltimateEvolution = true;
    }

    // --- Azazel ---

    public Azazel Azazel = new Azazel();

    public static class Azazel extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        // Ultimate Evolution
        public boolean enableUltimateEvolution = true;
        /**
         * This value is read through mpAcquirementCost(), the same as in the other ultimates.
         */
        public double mpAcquirement = 940_000.0;
        public int namedSubordinates = 25;
        public int masteredMagics = 50;
        public int raidWins = 10;

        // Ultimate Moves
        public double thoughtAccelerationMagicMultiplier = 4.0;
        public double requiemLearnPoints = 500.0;
        public int requiemUsesRequired = 100;
        public int requiemCooldown = 760;
        public int punitiveCooldown = 320;
        public double copyChanceMastered = 100.0;
    }

    public static class Belial extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        // Ultimate Evolution
        public boolean enableUltimateEvolution = true;
        public double mpAcquirement = 900_000.0;

        // Ultimate Moves
        public double maxNihility = 25_000.0;

        public double whiteFlareLearnPoints = 500.0;

        public double nihilisticEndLearnPoints = 1_000.0;

        public float nihilisticEndMaxNuclear = 1_000.f;

        public float nihilisticEndMaxVoid = 1_000.f;

        public int nihilisticEndCooldown = 60;

        public int mobKillsRequired = 4_500;

        public int flameSkillsMastered = 5;

        public int subordinatesRequired = 15;

        public double magiculeCostNihilisticWorld = 100_000.0;

        /**
         * This is charged per tick, not per cast, so the total grows with how long White Flare is
         * used.
         */
        public double magiculeCostWhiteFlarePerTick = 2_500.0;

        public double magiculeCostNihilisticEnd = 125_000.0;

        public float whiteFlareRadius = 4.f;

        /**
         * The mastered radius of 6 is 50% wider than the base radius of 4, and the mastered range
         * of 48 is likewise 50% more than 32.
         */
        public float whiteFlareRadiusMastered = 6.f;

        public float whiteFlareRange = 32.f;

        public float whiteFlareRangeMastered = 48.f;
    }

    public TrueDragon TrueDragon = new TrueDragon();

    public static class TrueDragon extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        // Ultimate Evolution
        @Comment("Magicule cost to acquire a True Dragon ultimate (unused \u2014 granted via Inner World bond).")
        public double mpAcquirement = 1_000_000.0;

        /**
         * For example, at 300 mastery the hold is 60 - 3 × 10 = 30 seconds. At 600 mastery the
         * whole 60 seconds is removed.
         */
        @Comment("Base seconds to hold summon before human-form clone appears.")
        public int baseSummonHoldSeconds = 60;

        @Comment("Seconds removed from summon hold per 100 skill mastery.")
        public int summonHoldReductionPer100Mastery = 10;

        /**
         * This is written as a fraction, so 0.05 is one chance in twenty.
         */
        @Comment("Chance at 500+ rapport to learn the Lord ultimate while holding the intrinsic.")
        public double ultimateLearnChance = 0.05;

        // Ultimate Moves
        @Comment("Storm Lord in-slot damage multiplier (1.5 = +50%).")
        public double stormDamageMultiplier = 1.5;

        @Comment("Scorch Lord in-slot damage multiplier (1.5 = +50%).")
        public double scorchDamageMultiplier = 1.5;

        @Comment("Frost Lord in-slot cold damage multiplier (2.5 = +150%).")
        public double frostDamageMultiplier = 2.5;

        @Comment("The Cost of Storm, Scorch and Frost Break.")
        public double breakMagiculeCost = 1_500_000.0;

        @Comment("The Damage of Storm, Scorch and Frost Break.")
        public float breakDamage = 1_000.f;

        @Comment("The range of Storm, Scorch and Frost Break in blocks.")
        public float breakRange = 64.f;

        /**
         * The radius of 1.75 is the hit width around the path, while breakRange of 64 is how far
         * the Break reaches.
         */
        @Comment("The hit radius of Storm, Scorch and Frost Break in blocks.")
        public float breakRadius = 1.75F;

        @Comment("The Cooldown of Storm, Scorch and Frost Break in seconds.")
        public int breakCooldown = 20;

        @Comment("Earth Lord in-slot earth damage multiplier (1.75 = +75%).")
        public double earthDamageMultiplier = 1.75;

        @Comment("Velihility's multiplier on the user's space damage while in slot.")
        public double voidDamageMultiplier = 1.75;

        @Comment("Earth Lord in-slot gravity damage multiplier (1.75 = +75%).")
        public double gravityDamageMultiplier = 1.75;

        // Anti
        @Comment("Anti-Skill mastery gained per rapport point above the rapport when Anti was first learned.")
        public double antiMasteryPerRelation = 1.0;

        // True Dragon Body
        @Comment("Dragon body form max HP (replaces base max health while active).")
        public double dragonBodyHp = 1400.0;

        @Comment("Dragon body form max spiritual HP (replaces base while active).")
        public double dragonBodyShp = 8560.0;

        @Comment("Dragon body form attack damage (replaces base while active).")
        public double dragonBodyAttack = 21.0;

        @Comment("Dragon body form armor (replaces base while active).")
        public double dragonBodyArmor = 75.0;

        @Comment("Whether True Dragon can be obtained naturally")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Inside this class, a bare Sandalphon, Michael or similar name in an expression resolves to
     * the field, not the nested type. Java prefers the variable when a name could be either.
     */
    public Sandalphon Sandalphon = new Sandalphon();

    public Michael Michael = new Michael();

    public Alternative Alternative = new Alternative();

    public Sariel Sariel = new Sariel();

    public Raguel Raguel = new Raguel();

    public Cthugha Cthugha = new Cthugha();

    public ShubNiggurath ShubNiggurath = new ShubNiggurath();

    public RaphaelWisdom RaphaelWisdom = new RaphaelWisdom();

    // --- Sandalphon ---

    public static class Sandalphon extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("Magicule cost to acquire Sandalphon, Lord of Judgment.")
        public double mpAcquirement = 500_000.0;

        @Comment("Raid wins required for Judgment acquisition.")
        public int raidWinsRequired = 15;

        @Comment("Mastered skills required for Judgment acquisition.")
        public int masteredSkillsRequired = 25;

        // Silent Movement (conceal)
        @Comment("Silent Movement toggle: presence concealment amplifier (level = value - 1).")
        public int concealmentLevel = 5;

        @Comment("Existence Concealment attack damage bonus while active.")
        public double concealAttackBonus = 8.0;

        // Cooldowns
        @Comment("Remove in-slot cooldown (skill seconds).")
        public int removeCooldown = 5;

        @Comment("Dispel in-slot cooldown (skill seconds).")
        public int dispelCooldown = 3;

        @Comment("Eraser in-slot cooldown (skill seconds).")
        public int eraserCooldown = 2;

        @Comment("Necrosis in-slot cooldown (skill seconds).")
        public int necrosisCooldown = 30;

        @Comment("Necrosis duration (skill seconds).")
        public int necrosisDuration = 25;

        /**
         * The value is 72 × 20 = 1,440.
         */
        @Comment("Judgement combo cooldown (skill seconds).")
        public int judgementCooldown = 72 * 20;

        @Comment("Judgement Necrosis duration (skill seconds).")
        public int judgementNecrosisDuration = 60;

        // Eraser power
        @Comment("Eraser instant-kill EP ratio vs user (normal).")
        public double eraserKillEpRatio = 0.15;

        /**
         * For example, a target with 1,000,000 max magicule loses 50,000 per hit. Against ultimate
         * holders the drain is halved by the 0.025 ratio below, giving 25,000.
         */
        @Comment("Eraser: fraction of target max magicule drained per hit (non-ultimate targets).")
        public double eraserMpDrainRatio = 0.05;

        @Comment("Eraser: fraction of target max magicule drained vs ultimate holders.")
        public double eraserMpDrainUltRatio = 0.025;

        // Judgement combo power
        @Comment("Judgement Eraser instant-kill EP ratio vs user.")
        public double judgementEraserKillEpRatio = 0.5;

        /**
         * The combo's kill ratio of 0.5 is well above the normal Eraser's 0.15. This ratio adds a
         * drain on top of that, based on the target's current EP rather than its max.
         */
        @Comment("Judgement Eraser bonus EP drain fraction of target current EP.")
        public double judgementEraserBonusEpRatio = 0.35;

        @Comment("Judgement bonus damage per barrier point destroyed.")
        public double judgementBarrierDamagePerPoint = 5.0;

        // Sure Hit of Assassination
        @Comment("Sure Hit dash range.")
        public double sureHitDashRange = 16.0;

        @Comment("Sure Hit damage multiplier (attack damage).")
        public double sureHitDamageMultiplier = 5.0;

        @Comment("Sure Hit cooldown (skill seconds).")
        public int sureHitCooldown = 5;

        @Comment("Learning points required for Sure Hit of Assassination (mode learning).")
        public double learnPointsSureHit = 500.0;

        /**
         * List.of returns an unmodifiable list that rejects null entries. Replace the whole list
         * rather than adding to it in code.
         */
        @Comment("Effect IDs purged by Remove barrier break and Dispel (namespace:path).")
        public List<String> conditionPurgeIds = List.of(
                "tensura:multilayer_barrier",
                "tensura:haki_coat",
                "tensura:strengthen",
                "minecraft:resistance",
                "minecraft:absorption");

        @Comment("Whether Sandalphon can be obtained naturally")
        public boolean enableUltimateEvolution = true;
    }

    // --- Michael ---

    public static class Michael extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 900_000.0;

        // Castle Guard
        @Comment("Castle Guard minimum subordinate count required.")
        public int castleGuardRequiredSubordinates = 3;

        /**
         * At 20 ticks per second, 1,200 ticks is 60 seconds.
         */
        @Comment("Castle Guard active duration (ticks).")
        public int castleGuardDurationTicks = 1_200;

        @Comment("Castle Guard MP drain per second when not mastered.")
        public int castleGuardMpDrain = 10_000;

        @Comment("Castle Guard MP drain per second when mastered.")
        public int castleGuardMpDrainMastered = 5_000;

        // Armageddon
        @Comment("Armageddon hold duration (ticks).")
        public int armageddonHoldTicks = 400;

        /**
         * At 20 ticks per second, 100 ticks is 5 seconds, against 20 seconds for the 400-tick base
         * hold.
         */
        @Comment("Armageddon hold duration when mastered (ticks).")
        public int armageddonHoldTicksMastered = 100;

        @Comment("Armageddon cooldown (Tensura seconds).")
        public int armageddonCooldownSeconds = 300;

        @Comment("Armageddon angel knight summon count when not mastered.")
        public int armageddonSummonCount = 3;

        @Comment("Armageddon angel knight summon count when mastered.")
        public int armageddonSummonCountMastered = 6;

        @Comment("Armageddon angel knight HP when not mastered.")
        public double armageddonSummonHp = 500.0;

        /**
         * Mastery doubles both the summon count, 3 to 6, and each knight's HP, 500 to 1,000.
         */
        @Comment("Armageddon angel knight HP when mastered.")
        public double armageddonSummonHpMastered = 1_000.0;

        // Regalia
        @Comment("Regalia hold duration (ticks).")
        public int regaliaHoldTicks = 1_200;

        /**
         * At 20 ticks per second, 600 ticks is 30 seconds, half of the 1,200-tick base.
         */
        @Comment("Regalia hold duration when mastered (ticks).")
        public int regaliaHoldTicksMastered = 600;

        @Comment("Regalia targeting range (blocks).")
        public double regaliaTargetRange = 8.0;

        @Comment("Regalia domination strength multiplier.")
        public double regaliaDominanceStrength = 1.2;

        /**
         * At 20 ticks per second, 60 ticks is 3 seconds.
         */
        @Comment("Regalia domination duration.")
        public int regaliaDominationTicks = 60;

        @Comment("Regalia cooldown.")
        public int regaliaCooldownSeconds = 180;

        // Ultimate Dominion
        @Comment("Ultimate Dominion targeting range (blocks).")
        public double ultimateDominionTargetRange = 12.0;

        @Comment("Ultimate Dominion cooldown.")
        public int ultimateDominionCooldownSeconds = 120;

        @Comment("Sariel bond points required for subordinate dominion (no Virtue Skill needed).")
        public int subordinateBondThreshold = 1_500;

        @Comment("Alternative grant variants Michael can bestow before the set is exhausted.")
        public int alternativeGrantLimit = 8;

        @Comment("Ultimate Enchantment cooldown in seconds.")
        public int ultimateEnchantmentCooldownSeconds = 2400;

        /**
         * Entries are skill IDs in namespace:path form and must match the registered ID exactly.
         * The list is unmodifiable, like the other List.of values.
         */
        @Comment("Ultimate skills blacklisted from Ultimate Enchantment.")
        public List<String> ultimateEnchantmentBlacklist = List.of(
                "trnightmare:akashic_records",
                "trnightmare:azathoth",
                "trnightmare:nodens",
                "trnightmare:yog-sothort",
                "trnightmare:michael");

        // Evolution
        @Comment("Raid wins required to evolve Dominator into Michael.")
        public int evolutionRaidWins = 25;

        @Comment("Mob kills required to evolve Dominator into Michael.")
        public int evolutionMobKills = 5_000;

        /**
         * These are skill IDs from two namespaces. An ID only matches if it is spelled exactly as
         * the skill is registered.
         */
        @Comment("Virtue skills that Ultimate Dominion can copy from targets.")
        public List<String> virtueDominionSkills = List.of(
                "trnightmare:gabriel",
                "trnightmare:michael",
                "trnightmare:raguel",
                "trnightmare:sariel",
                "trnightmare:sandalphon_judgement",
                "trnightmare:sandalphon_punishment",
                "trnightmare:haniel",
                "trnightmare:metatron",
                "trnightmare:uriel_lord_of_oath",
                "trnightmare:uriel_lord_of_vow",
                "trnightmare:raphael_knowledge",
                "trnightmare:raphael_wisdom",
                "trnightmare:astarte",
                "trnightmare:stasis",
                "trnightmare:cadence",
                "trnightmare:glorius",
                "trnightmare:designer",
                "trnightmare:saint",
                "trnightmare:endorse",
                "tensura:infinity_prison",
                "tensura:murderer",
                "tensura:great_sage",
                "tensura:unyielding");

        @Comment("Whether Michael evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    // --- Alternative ---

    public static class Alternative extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 900_000.0;

        // Absolute Superiority
        @Comment("Absolute Superiority magic cost modifier (ADD_MULTIPLIED_TOTAL).")
        public double absoluteSuperiorityMagicCostModifier = -0.5;

        // Complete Concealment
        @Comment("Complete Concealment critical attack chance bonus.")
        public double concealCritBonus = 25.0;

        /**
         * The crit, melee dodge and projectile dodge bonuses share the same 25.0 default.
         */
        @Comment("Complete Concealment melee auto-dodge chance bonus.")
        public double concealMeleeDodgeBonus = 25.0;

        @Comment("Complete Concealment projectile auto-dodge chance bonus.")
        public double concealProjectileDodgeBonus = 25.0;

        // Soul Protect
        @Comment("Soul Protect active window (ticks).")
        public int soulProtectActiveTicks = 600;

        /**
         * At 20 ticks per second, the 600-tick active window above is 30 seconds and this 200-tick
         * cooldown is 10 seconds.
         */
        @Comment("Soul Protect cooldown window (ticks).")
        public int soulProtectCooldownTicks = 200;

        // Dominion Bullet
        @Comment("Dominion Bullet targeting range (blocks).")
        public double dominionBulletTargetRange = 32.0;

        /**
         * For example, a user with 1,000,000 EP gives a threshold of 500,000. Targets below that
         * receive dominionBulletLowEpBonus.
         */
        @Comment("Dominion Bullet low-EP threshold ratio vs user EP.")
        public double dominionBulletLowEpThresholdRatio = 0.5;

        @Comment("Dominion Bullet bonus damage if target EP is below threshold.")
        public double dominionBulletLowEpBonus = 2_500.0;

        @Comment("Dominion Bullet bonus damage if target is not awakened.")
        public double dominionBulletNonAwakenedBonus = 1_000.0;

        @Comment("Dominion Bullet bonus damage if target is not Majin.")
        public double dominionBulletNonMajinBonus = 2_000.0;

        @Comment("Dominion Bullet bonus damage if target is not divine.")
        public double dominionBulletNonDivineBonus = 1_500.0;

        /**
         * With the defaults, the four bonuses 2,500 + 1,000 + 2,000 + 1,500 add up to exactly
         * 7,000, the same as this cap. Raising any bonus without raising the cap has no effect on
         * a target that meets every condition.
         */
        @Comment("Dominion Bullet max capped damage.")
        public double dominionBulletMaxDamage = 7_000.0;

        @Comment("Dominion Bullet pre-hit spiritual damage.")
        public double dominionBulletPreambleDamage = 10.0;

        @Comment("Dominion Bullet post-hit spiritual damage.")
        public double dominionBulletPostambleDamage = 10.0;

        @Comment("Dominion Bullet cooldown (Tensura seconds).")
        public int dominionBulletCooldownSeconds = 30;

        // Enemy Identification
        @Comment("Enemy Identification targeting range (blocks).")
        public double enemyIdentificationRange = 24.0;

        /**
         * For example, a user with 1,000,000 EP can target up to 2,000,000 EP.
         */
        @Comment("Enemy Identification max target EP multiplier vs user.")
        public double enemyIdentificationMaxEpMultiplier = 2.0;

        // Parallel Existence
        @Comment("Parallel Existence max active clone count.")
        public int parallelMaxClones = 3;

        @Comment("Parallel Existence cooldown (Tensura seconds).")
        public int parallelCooldownSeconds = 5;

        // Subjugation Conquest
        @Comment("Subjugation Conquest cooldown set on release (Tensura seconds).")
        public int subjugationReleaseCooldownSeconds = 5;

        @Comment("Subjugation Conquest holy damage per pulse when not mastered.")
        public double subjugationHolyDamage = 50.0;

        @Comment("Subjugation Conquest holy damage per pulse when mastered.")
        public double subjugationHolyDamageMastered = 100.0;

        @Comment("Whether Alternative evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Sariel tunables. The Fortitude tier defaults pair a rising EP-ratio threshold with a falling
     * drain ratio: 0.3 → 0.8, 0.5 → 0.6, 0.7 → 0.4. The no-ultimate tier shares the 0.5 threshold
     * but drains 0.99. Empower lasts 1200 ticks, which is 60 seconds, and Hope Gift lasts 100
     * ticks, which is 5 seconds. A particle burst every 3 ticks gives about 6.7 bursts a second,
     * or roughly 80 particles a second at 12 per burst.
     */
    public static class Sariel extends Default {
        /**
         * The method and the field share a name, but methods and fields live in separate
         * namespaces. The method reads this subclass's own field on every call, so whatever value
         * is assigned to the field is what callers see through Default.
         */
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        /**
         * Same pattern for the cost: mpAcquirementCost() is the accessor callers reach through
         * Default, and mpAcquirement holds the value.
         */
        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 500_000.0D;

        // ── Reconstruction ────────────────────────────────────────────────────
        /** Reconstruction cooldown after release (Tensura seconds). */
        @Comment("Reconstruction cooldown after release (Tensura seconds).")
        public int reconstructionCooldownSeconds = 5;
        /** Reconstruction magicule drain per second while channeling. */
        @Comment("Reconstruction magicule drain per second while channeling.")
        public double reconstructionMagiculeDrainPerSecond = 10_000.0D;
        /** Reconstruction HP/SHP healed per second to owner and subordinates. */
        @Comment("Reconstruction HP/SHP healed per second to owner and subordinates.")
        public double reconstructionHealPerSecond = 50.0D;

        // ── Fortitude ─────────────────────────────────────────────────────────
        /** Fortitude cooldown after a successful drain (Tensura seconds). */
        @Comment("Fortitude cooldown after a successful drain (Tensura seconds).")
        public int fortitudeCooldownSeconds = 7;
        /** Fortitude EP ratio threshold for no-ultimate drain tier. */
        @Comment("Fortitude EP ratio threshold for no-ultimate drain tier.")
        public double fortitudeNoUltimateEpRatio = 0.5D;
        /** Fortitude drain ratio when target has no ultimate and is below threshold. */
        @Comment("Fortitude drain ratio when target has no ultimate and is below threshold.")
        public double fortitudeNoUltimateDrain = 0.99D;
        /** Fortitude EP ratio threshold for tier 1 drain. */
        @Comment("Fortitude EP ratio threshold for tier 1 drain.")
        public double fortitudeTier1EpRatio = 0.3D;
        /** Fortitude tier 1 drain ratio. */
        @Comment("Fortitude tier 1 drain ratio.")
        public double fortitudeTier1Drain = 0.8D;
        /** Fortitude EP ratio threshold for tier 2 drain. */
        @Comment("Fortitude EP ratio threshold for tier 2 drain.")
        public double fortitudeTier2EpRatio = 0.5D;
        /** Fortitude tier 2 drain ratio. */
        @Comment("Fortitude tier 2 drain ratio.")
        public double fortitudeTier2Drain = 0.6D;
        /** Fortitude EP ratio threshold for tier 3 drain. */
        @Comment("Fortitude EP ratio threshold for tier 3 drain.")
        public double fortitudeTier3EpRatio = 0.7D;
        /** Fortitude tier 3 drain ratio. */
        @Comment("Fortitude tier 3 drain ratio.")
        public double fortitudeTier3Drain = 0.4D;

        // ── Magic attack cancel ───────────────────────────────────────────────
        /** Magic attack cancel EP threshold multiplier while unmastered. */
        @Comment("Magic attack cancel EP threshold multiplier while unmastered.")
        public double magicCancelEpThreshold = 0.5D;
        /** Magic attack cancel EP threshold multiplier while mastered. */
        @Comment("Magic attack cancel EP threshold multiplier while mastered.")
        public double magicCancelEpThresholdMastered = 0.75D;

        // ── Empower ───────────────────────────────────────────────────────────
        /** Empower buff duration (ticks). */
        @Comment("Empower buff duration (ticks).")
        public int empowerDurationTicks = 1200;
        /** Empower DAMAGE_RESISTANCE amplifier. */
        @Comment("Empower DAMAGE_RESISTANCE amplifier.")
        public int empowerResistanceAmplifier = 1;
        /** Empower STRENGTHEN amplifier. */
        @Comment("Empower STRENGTHEN amplifier.")
        public int empowerStrengthenAmplifier = 4;
        /** Empower HAKI_COAT amplifier. */
        @Comment("Empower HAKI_COAT amplifier.")
        public int empowerHakiCoatAmplifier = 0;
        /** Empower RESISTANCE_DEGRADATION bonus value. */
        @Comment("Empower RESISTANCE_DEGRADATION bonus value.")
        public double empowerDegradeBonus = 5.0D;
        /** Empower cooldown (Tensura seconds). */
        @Comment("Empower cooldown (Tensura seconds).")
        public int empowerCooldownSeconds = 10;

        // ── Visual ────────────────────────────────────────────────────────────
        /** Fortitude particle interval (ticks). */
        @Comment("Fortitude particle interval (ticks).")
        public int fortitudeParticleIntervalTicks = 3;
        /** Fortitude particle count per burst. */
        @Comment("Fortitude particle count per burst.")
        public int fortitudeParticleCount = 12;
        /** Fortitude particle X offset spread. */
        @Comment("Fortitude particle X offset spread.")
        public double fortitudeParticleOffsetX = 0.5D;
        /** Fortitude particle Y offset spread. */
        @Comment("Fortitude particle Y offset spread.")
        public double fortitudeParticleOffsetY = 0.6D;
        /** Fortitude particle Z offset spread. */
        @Comment("Fortitude particle Z offset spread.")
        public double fortitudeParticleOffsetZ = 0.5D;
        /** Fortitude particle speed. */
        @Comment("Fortitude particle speed.")
        public double fortitudeParticleSpeed = 0.02D;

        // ── Configurable constants ────────────────────────────────────────────
        /** Natural Domain aura regeneration multiplier bonus. */
        @Comment("Natural Domain aura regeneration multiplier bonus.")
        public double naturalDomainAuraRegenMultiplier = 4.0D;
        /** Natural Domain spiritual health regeneration multiplier bonus. */
        @Comment("Natural Domain spiritual health regeneration multiplier bonus.")
        public double naturalDomainSpiritualRegenMultiplier = 4.0D;
        /** Hope Gift effect duration (ticks). */
        @Comment("Hope Gift effect duration (ticks).")
        public int hopeGiftDurationTicks = 100;
        /** Radius used for subordinate effect/heal propagation (blocks). */
        @Comment("Radius used for subordinate effect/heal propagation (blocks).")
        public double subordinateEffectRadius = 64.0D;

        // ── Evolution conditions ──────────────────────────────────────────────
        /** Raid wins required to evolve Unyielding into Sariel. */
        @Comment("Raid wins required to evolve Unyielding into Sariel.")
        public int evolutionRaidWins = 10;
        /** Named subordinates required to evolve Unyielding into Sariel. */
        @Comment("Named subordinates required to evolve Unyielding into Sariel.")
        public int evolutionNamedSubordinates = 25;
        /** Mob kills required to evolve Unyielding into Sariel. */
        @Comment("Mob kills required to evolve Unyielding into Sariel.")
        public int evolutionMobKills = 100;
        /** Whether Sariel evolution is allowed. */
        @Comment("Whether Sariel evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Raguel tunables. Among the ultimates here, only this one carries its own maxMastery (3000).
     * Dash and beam values come in unmastered/mastered pairs: beam flame 250 vs 350, dash flame
     * 350 vs 500, dash speed 1.6 vs 2.2. By the field comments, a movement speed of 0.3 is two
     * tenths above the 0.1 baseline, which would count 2 × 0.2 = 0.4 as the speed bonus. The beam
     * lasts 21 ticks, just over one second.
     */
    public static class Raguel extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 900_000.0D;

        // ── Mastery ────────────────────────────────────────────────────────────
        /** Max mastery. */
        @Comment("Max mastery.")
        public int maxMastery = 3000;

        // ── Parallel ───────────────────────────────────────────────────────────
        /** Parallel mode max clones. */
        @Comment("Parallel mode max clones.")
        public int parallelMaxClones = 3;
        /** Parallel mode cooldown (Tensura seconds). */
        @Comment("Parallel mode cooldown (Tensura seconds).")
        public int parallelCooldownSeconds = 5;

        // ── Cardinal mode ──────────────────────────────────────────────────────
        /** Cardinal dash speed (not mastered). */
        @Comment("Cardinal dash speed (not mastered).")
        public double cardinalDashSpeed = 1.6;
        /** Cardinal dash speed (mastered). */
        @Comment("Cardinal dash speed (mastered).")
        public double cardinalDashSpeedMastered = 2.2;
        /** Cardinal mode cooldown after release (Tensura seconds). */
        @Comment("Cardinal mode cooldown after release (Tensura seconds).")
        public int cardinalCooldownSeconds = 5;
        /** Cardinal mastery tick interval while channeling (ticks). */
        @Comment("Cardinal mastery tick interval while channeling (ticks).")
        public int cardinalMasteryTickInterval = 20;
        /** Cardinal beam flame damage (not mastered). */
        @Comment("Cardinal beam flame damage (not mastered).")
        public double cardinalBeamFlameDamage = 250.0;
        /** Cardinal beam flame damage (mastered). */
        @Comment("Cardinal beam flame damage (mastered).")
        public double cardinalBeamFlameDamageMastered = 350.0;
        /** Cardinal beam energy cost per tick pair second value. */
        @Comment("Cardinal beam energy cost per tick pair second value.")
        public double cardinalBeamEnergyCost = 50.0;
        /** Cardinal beam thickness. */
        @Comment("Cardinal beam thickness.")
        public double cardinalBeamThickness = 0.5;
        /** Cardinal beam duration ticks. */
        @Comment("Cardinal beam duration ticks.")
        public int cardinalBeamDurationTicks = 21;
        /** Cardinal beam range. */
        @Comment("Cardinal beam range.")
        public double cardinalBeamRange = 105.0;
        /** Cardinal beam inaccuracy. */
        @Comment("Cardinal beam inaccuracy.")
        public double cardinalBeamInaccuracy = 0.0;
        /** Cardinal dash bonus flame damage (not mastered). */
        @Comment("Cardinal dash bonus flame damage (not mastered).")
        public double cardinalDashFlameDamage = 350.0;
        /** Cardinal dash bonus flame damage (mastered). */
        @Comment("Cardinal dash bonus flame damage (mastered).")
        public double cardinalDashFlameDamageMastered = 500.0;
        /** Cardinal dash hitbox inflate radius. */
        @Comment("Cardinal dash hitbox inflate radius.")
        public double cardinalDashHitboxRadius = 2.5;
        /** Movement speed baseline used for cardinal speed scaling. */
        @Comment("Movement speed baseline used for cardinal speed scaling.")
        public double cardinalMoveSpeedBaseline = 0.1;
        /** Cardinal speed scaling bonus per tenth over baseline. */
        @Comment("Cardinal speed scaling bonus per tenth over baseline.")
        public double cardinalSpeedBonusPerTenth = 0.2;

        // ── Evolution conditions ───────────────────────────────────────────────
        /** Raid wins required to evolve Endorse into Raguel. */
        @Comment("Raid wins required to evolve Endorse into Raguel.")
        public int evolutionRaidWins = 25;
        /** Cured zombie villagers required to evolve Endorse into Raguel. */
        @Comment("Cured zombie villagers required to evolve Endorse into Raguel.")
        public int evolutionCuredZombieVillagers = 1;
        /** Whether Raguel evolution is allowed. */
        @Comment("Whether Raguel evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Cthugha tunables. The default evolutionMinMagiculeCap of 2,400,000 equals the default
     * mpAcquirement. With defaults, the evolution floor and the acquisition cost are therefore the
     * same number; change both if they should stay equal. Barrier multipliers are 4 unmastered and
     * 6 mastered. Scorch overcap is 0.15 when self-only and 0.10 with allies.
     */
    public static class Cthugha extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 2_400_000.0D;

        // ── Multidimensional Barrier ───────────────────────────────────────────
        /** Multidimensional Barrier max-health multiplier when not mastered. */
        @Comment("Multidimensional Barrier max-health multiplier when not mastered.")
        public double barrierHealthMultiplier = 4.0D;
        /** Multidimensional Barrier max-health multiplier when mastered. */
        @Comment("Multidimensional Barrier max-health multiplier when mastered.")
        public double barrierHealthMultiplierMastered = 6.0D;
        /** Multidimensional Barrier toggle cooldown (Tensura seconds). */
        @Comment("Multidimensional Barrier toggle cooldown (Tensura seconds).")
        public int barrierToggleCooldownSeconds = 5;

        // ── Scorch Excitation ──────────────────────────────────────────────────
        /** Scorch Excitation ally search radius. */
        @Comment("Scorch Excitation ally search radius.")
        public double scorchRadius = 12.0D;
        /** Scorch Excitation magicule overcap rate when self-only. */
        @Comment("Scorch Excitation magicule overcap rate when self-only.")
        public double scorchSelfMagiculeOvercapRate = 0.15D;
        /** Scorch Excitation magicule overcap rate when affecting allies. */
        @Comment("Scorch Excitation magicule overcap rate when affecting allies.")
        public double scorchAllyMagiculeOvercapRate = 0.10D;
        /** Scorch Excitation mastery gain interval (ticks). */
        @Comment("Scorch Excitation mastery gain interval (ticks).")
        public int scorchMasteryTickStep = 100;
        /** Scorch Excitation ally boost base duration. */
        @Comment("Scorch Excitation ally boost base duration.")
        public int scorchAllyBoostBaseDuration = 240;
        /** Scorch Excitation insanity base duration. */
        @Comment("Scorch Excitation insanity base duration.")
        public int scorchInsanityBaseDuration = 600;
        /** Scorch Excitation ally boost progression interval. */
        @Comment("Scorch Excitation ally boost progression interval.")
        public int scorchAllyBoostTickStep = 200;
        /** Scorch Excitation insanity progression interval for allies. */
        @Comment("Scorch Excitation insanity progression interval for allies.")
        public int scorchInsanityTickStepAllies = 300;
        /** Scorch Excitation insanity progression interval for self-only mode. */
        @Comment("Scorch Excitation insanity progression interval for self-only mode.")
        public int scorchInsanityTickStepSelf = 400;

        // ── Evolution conditions ───────────────────────────────────────────────
        /** Minimum max magicules required to evolve Raguel into Cthugha. */
        @Comment("Minimum max magicules required to evolve Raguel into Cthugha.")
        public double evolutionMinMagiculeCap = 2_400_000.0D;
        /** Masayuki defeats required to evolve Raguel into Cthugha. */
        @Comment("Masayuki defeats required to evolve Raguel into Cthugha.")
        public int evolutionMasayuukiDefeats = 1;
        /** Whether Cthugha evolution is allowed. */
        @Comment("Whether Cthugha evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Shub Niggurath tunables. Mastery per destroyed memory rises 25, 300, 1000 for common, unique
     * and ultimate skills. Copy cooldowns differ by a factor of 300: 600 seconds for unique or
     * ultimate copies, 2 seconds for common ones. Apart from the on/off switch, this class has no
     * evolution-condition fields.
     */
    public static class ShubNiggurath extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 1_200_000.0D;

        // ── Mastery ────────────────────────────────────────────────────────────
        /** Shub mastery rewarded when destroying a common skill memory. */
        @Comment("Shub mastery rewarded when destroying a common skill memory.")
        public int destroyMasteryCommon = 25;
        /** Shub mastery rewarded when destroying a unique skill memory. */
        @Comment("Shub mastery rewarded when destroying a unique skill memory.")
        public int destroyMasteryUnique = 300;
        /** Shub mastery rewarded when destroying an ultimate skill memory. */
        @Comment("Shub mastery rewarded when destroying an ultimate skill memory.")
        public int destroyMasteryUltimate = 1000;

        // ── Duplication ────────────────────────────────────────────────────────
        /** Creation count required before duplication unlocks. */
        @Comment("Creation count required before duplication unlocks.")
        public int duplicateThreshold = 1;
        /** Creation cooldown for unique/ultimate copies (Tensura seconds). */
        @Comment("Creation cooldown for unique/ultimate copies (Tensura seconds).")
        public int creationCooldownHighSeconds = 600;
        /** Creation cooldown for common skill copies (Tensura seconds). */
        @Comment("Creation cooldown for common skill copies (Tensura seconds).")
        public int creationCooldownLowSeconds = 2;

        /** Whether Shub evolution is allowed. */
        @Comment("Whether Shub evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public Amatsumara Amatsumara = new Amatsumara();

    /**
     * Amatsumara tunables. The three List fields are built with List.of, which returns
     * unmodifiable lists. Calling add or remove on them throws UnsupportedOperationException, so
     * change a list by assigning a new one. maxBonusBlacklist defaults to an empty list.
     * curseChance is a float, so a decimal literal assigned to it needs the f suffix. Per their
     * comments, forgeBaseChancePercent is in percent (30.0 means 30%), while forgeLeechShare is a
     * fraction (0.15 means 15%).
     */
    public static class Amatsumara extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule acquirement cost. */
        @Comment("Magicule acquirement cost.")
        public double mpAcquirement = 600_000.0D;
        /** Unique item types engraved through Godly Craftsman required for evolution. */
        @Comment("Unique item types engraved through Godly Craftsman required for evolution.")
        public int uniqueEngravedItemRequirement = 100;
        /** Whether Amatsumara evolution is allowed. */
        @Comment("Whether Amatsumara evolution is allowed.")
        public boolean enableUltimateEvolution = true;
        /** Bonus enchantment levels for Amatsumara craftsmen engrave tab. */
        @Comment("Bonus enchantment levels for Amatsumara craftsmen engrave tab.")
        public int maxBonusLevel = 2;
        /** Enchantment blacklist for Amatsumara craftsmen. */
        @Comment("Enchantment blacklist for Amatsumara craftsmen.")
        public java.util.List<String> enchantmentBlacklist = java.util.List.of(
                "tensura:dead_end_rainbow",
                "tensura:holy_coat",
                "tensura:magic_interference",
                "tensura:tsukumogami",
                "tensura:enervation",
                "tensura:lethargy",
                "tensura:sealing",
                "tensura:stagnation",
                "tensura:ruination",
                "tensura:vitality",
                "tensura:vigor",
                "tensura:transcendence",
                "tensura:growth",
                "tensura:restoration"
        );
        /** Enchantments that cannot exceed vanilla max level. */
        @Comment("Enchantments that cannot exceed vanilla max level.")
        public java.util.List<String> maxBonusBlacklist = java.util.List.of();
        /** Curse chance per engraving. */
        @Comment("Curse chance per engraving.")
        public float curseChance = 0.03f;
        /** Default EP applied to gear crafted through Amatsumara modes. */
        @Comment("Default EP applied to gear crafted through Amatsumara modes.")
        public double craftEpBonus = 500_000.0D;
        /** Engravement Forge: the most modular engravings one item can carry. */
        @Comment("Engravement Forge: the most modular engravings one item can carry.")
        public int forgeMaxEngravings = 3;
        /** Engravement Forge: base chance in percent that an engraving fires on its trigger. */
        @Comment("Engravement Forge: base chance in percent that an engraving fires on its trigger.")
        public double forgeBaseChancePercent = 30.0D;
        /** Engravement Forge: base cooldown in ticks between firings of one engraving. */
        @Comment("Engravement Forge: base cooldown in ticks between firings of one engraving.")
        public int forgeBaseCooldownTicks = 60;
        /** Engravement Forge: base duration in ticks of an engraved effect. */
        @Comment("Engravement Forge: base duration in ticks of an engraved effect.")
        public int forgeBaseDurationTicks = 120;
        /** Engravement Forge: share of damage healed by the Leech effect, as a fraction. */
        @Comment("Engravement Forge: share of damage healed by the Leech effect, as a fraction.")
        public double forgeLeechShare = 0.15D;
        /** Skills that cannot be engraved through Amatsumara skill engrave. */
        @Comment("Skills that cannot be engraved through Amatsumara skill engrave.")
        public java.util.List<String> skillEngraveBlacklist = java.util.List.of(
                "tensura:creator",
                "trnightmare:astral_light",
                "trnightmare:akashic_records",
                "trnightmare:asmodeus",
                "trnightmare:beelzebuth",
                "trnightmare:leviathan",
                "trnightmare:lucifer",
                "trnightmare:mammon",
                "trnightmare:belphegor",
                "trnightmare:azazel",
                "trnightmare:gabriel",
                "trnightmare:michael",
                "trnightmare:raguel",
                "trnightmare:sariel",
                "trnightmare:haniel",
                "trnightmare:astarte",
                "trnightmare:abaddon",
                "trnightmare:astaroth",
                "trnightmare:cthugha",
                "trnightmare:cthulhu",
                "trnightmare:hamiel",
                "trnightmare:shub_niggurath",
                "trnightmare:surya",
                "trnightmare:azathoth",
                "trnightmare:nodens",
                "trnightmare:yog-sotohort"
        );
    }

    public GilgameshLord GilgameshLord = new GilgameshLord();

    /**
     * Gilgamesh, Lord of Treasures. The three Gilgamesh classes have the same fields, including
     * weaponEffectsOnHit. Each keeps its own copy, so turning gate on-hit effects off for one
     * leaves the others on. Costs rise 800,000, 1,200,000 and 2,000,000 from Lord to King to God.
     */
    public static class GilgameshLord extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire Gilgamesh, Lord of Treasures. */
        @Comment("Magicule cost to acquire Gilgamesh, Lord of Treasures.")
        public double mpAcquirement = 800_000.0D;

        /** Enable evolution from Babylon. */
        @Comment("Enable evolution from Babylon.")
        public boolean enableUltimateEvolution = true;

        /** Weapons fired from the gates apply their own on-hit effects (item hit
         *  effects and Tensura after-attack enchantments) as if wielded. */
        @Comment("Weapons fired from the gates apply their own on-hit effects "
                + "(item hit effects and Tensura after-attack enchantments) as if wielded.")
        public boolean weaponEffectsOnHit = true;
    }

    public GilgameshKing GilgameshKing = new GilgameshKing();

    /**
     * King of Uruk: the same fields as the Lord class, with a 1,200,000 cost.
     */
    public static class GilgameshKing extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire King of Uruk, Gilgamesh. */
        @Comment("Magicule cost to acquire King of Uruk, Gilgamesh.")
        public double mpAcquirement = 1_200_000.0D;

        /** Enable evolution from Lord of Treasures. */
        @Comment("Enable evolution from Lord of Treasures.")
        public boolean enableUltimateEvolution = true;

        /** Weapons fired from the gates apply their own on-hit effects (item hit
         *  effects and Tensura after-attack enchantments) as if wielded. */
        @Comment("Weapons fired from the gates apply their own on-hit effects "
                + "(item hit effects and Tensura after-attack enchantments) as if wielded.")
        public boolean weaponEffectsOnHit = true;
    }

    public GilgameshGod GilgameshGod = new GilgameshGod();

    /**
     * God of Myth: the same fields, with a 2,000,000 cost. Its evolution switch's comment ties it
     * to both earlier Gilgamesh ultimates being mastered.
     */
    public static class GilgameshGod extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire God of Myth, Gilgamesh. */
        @Comment("Magicule cost to acquire God of Myth, Gilgamesh.")
        public double mpAcquirement = 2_000_000.0D;

        /** Enable evolution when both prior Gilgamesh ultimates are mastered. */
        @Comment("Enable evolution when both prior Gilgamesh ultimates are mastered.")
        public boolean enableUltimateEvolution = true;

        /** Weapons fired from the gates apply their own on-hit effects (item hit
         *  effects and Tensura after-attack enchantments) as if wielded. */
        @Comment("Weapons fired from the gates apply their own on-hit effects "
                + "(item hit effects and Tensura after-attack enchantments) as if wielded.")
        public boolean weaponEffectsOnHit = true;
    }

    public TrueHero TrueHero = new TrueHero();

    /**
     * True Hero tunables. trueLoveNearDistanceSq is a squared distance: 64 means 8 blocks. To
     * change the reach, square the new block count, e.g. 10 blocks → 100. courageLowHpRatio is on
     * a 0–1 scale. Despite its name, memoryStatBonusPercent is a fraction (0.10 means 10%).
     * courageStandTicksRequired of 60 ticks is 3 seconds.
     */
    public static class TrueHero extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire True Hero, Lord of Heroes. */
        @Comment("Magicule cost to acquire True Hero, Lord of Heroes.")
        public double mpAcquirement = 900_000.0D;

        /** Minimum EP required for courage evolution tasks. */
        @Comment("Minimum EP required for courage evolution tasks.")
        public double evolutionMinEp = 5_000_000.0D;
        /** Raid wins required for the first courage trial. */
        @Comment("Raid wins required for the first courage trial.")
        public int courageRaidWinsRequired = 25;
        /** Enemy EP multiplier for courage trials. */
        @Comment("Enemy EP multiplier for courage trials.")
        public double courageEpMultiplier = 2.0D;
        /** Max HP ratio (0-1) required for the second courage trial. */
        @Comment("Max HP ratio (0-1) required for the second courage trial.")
        public double courageLowHpRatio = 0.8D;
        /** Max distance (blocks) allowed from the courage target for the third trial. */
        @Comment("Max distance (blocks) allowed from the courage target for the third trial.")
        public double courageMaxRetreatBlocks = 30.0D;
        /** Ticks within range required to complete the third courage trial. */
        @Comment("Ticks within range required to complete the third courage trial.")
        public int courageStandTicksRequired = 60;
        /** Named subordinates required for the True Love trial. */
        @Comment("Named subordinates required for the True Love trial.")
        public int trueLoveMinSubordinates = 50;
        /** Squared distance for True Love subordinate death. */
        @Comment("Squared distance for True Love subordinate death.")
        public double trueLoveNearDistanceSq = 64.0D;

        /** Hero's Boons ally scan radius. */
        @Comment("Hero's Boons ally scan radius.")
        public double heroBoonsRadius = 16.0D;
        /** Hero of the Village amplifier for Hero's Boons. */
        @Comment("Hero of the Village amplifier for Hero's Boons.")
        public int heroBoonsHotvLevel = 9;
        /** Luck amplifier for Hero's Boons. */
        @Comment("Luck amplifier for Hero's Boons.")
        public int heroBoonsLuckLevel = 9;
        /** Critical hit chance bonus for Hero's Boons. */
        @Comment("Critical hit chance bonus for Hero's Boons.")
        public double heroBoonsCritChance = 100.0D;
        /** Auto-dodge chance for Hero's Boons. */
        @Comment("Auto-dodge chance for Hero's Boons.")
        public double heroBoonsDodgeChance = 25.0D;

        /** Fraction of each memory stat granted as a player stat bonus. 0.10 = 10%. */
        @Comment("Fraction of each memory stat granted as a player stat bonus. 0.10 = 10%.")
        public double memoryStatBonusPercent = 0.10D;
        /** Maximum total HP bonus from active heroic memories. */
        @Comment("Maximum total HP bonus from active heroic memories.")
        public double memoryMaxHealthBonus = 750.0D;
        /** Maximum total attack damage bonus from active heroic memories. */
        @Comment("Maximum total attack damage bonus from active heroic memories.")
        public double memoryMaxAttackDamageBonus = 100.0D;
        /** Maximum total armor bonus from active heroic memories. */
        @Comment("Maximum total armor bonus from active heroic memories.")
        public double memoryMaxArmorBonus = 100.0D;

        /** Lucky Field scan radius. */
        @Comment("Lucky Field scan radius.")
        public double luckyFieldRadius = 16.0D;
        /** Base luck amplifier for Lucky Field. */
        @Comment("Base luck amplifier for Lucky Field.")
        public int luckyFieldBaseLuck = 2;
        /** Extra luck when the user is well-fed (happy mood proxy). */
        @Comment("Extra luck when the user is well-fed (happy mood proxy).")
        public int luckyFieldHappyBonus = 2;
        /** Minimum ally EP to receive Inspiration from Lucky Field. */
        @Comment("Minimum ally EP to receive Inspiration from Lucky Field.")
        public double luckyFieldAllyMinEp = 100_000.0D;
        /** Attacker EP must be below this fraction of the user's EP to nullify damage. */
        @Comment("Attacker EP must be below this fraction of the user's EP to nullify damage.")
        public double luckyFieldNullifyEpRatio = 0.5D;

        /** Whether True Hero evolution is allowed. */
        @Comment("Whether True Hero evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Pazuzu tunables. Its instance field is declared at the end of the outer class rather than
     * beside the type. Field initializers run in textual order, but none of these values depend on
     * one another. cooldownEnterMind is in seconds, so 120 is 2 minutes. allowKingClassUltimates
     * defaults to false.
     */
    public static class Pazuzu extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            // Unlike the other subclasses, these accessors use bare field names; they resolve to
            // the same fields as this.enableUltimateEvolution and this.mpAcquirement.
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        /** Magicule cost to acquire Pazuzu (evolution from Deal Maker). */
        @Comment("Magicule cost to acquire Pazuzu (evolution from Deal Maker).")
        public double mpAcquirement = 1_000_000.0D;

        /** Whether Pazuzu evolution is allowed. */
        @Comment("Whether Pazuzu evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        /** Magicule cost to activate (general). */
        @Comment("Magicule cost to activate (general).")
        public double magiculeCost = 1_000.0D;

        /** Magicule cost for Skill Crystallize mode. */
        @Comment("Magicule cost for Skill Crystallize mode.")
        public double magiculeCostCrystallize = 5_000.0D;

        /** Magicule cost for Enter Mind mode. */
        @Comment("Magicule cost for Enter Mind mode.")
        public double magiculeCostEnterMind = 10_000.0D;

        /** Cooldown in seconds for Enter Mind mode. */
        @Comment("Cooldown in seconds for Enter Mind mode.")
        public int cooldownEnterMind = 120;

        /** Maximum number of active deals a player can have. */
        @Comment("Maximum number of active deals a player can have.")
        public int maxActiveDeals = 200;

        /** Whether Pazuzu can work on king-class ultimates (false = blocked). */
        @Comment("Whether Pazuzu can work on king-class ultimates (false = blocked).")
        public boolean allowKingClassUltimates = false;

    }

    public Artist Artist = new Artist();

    /**
     * Artist tunables. cooldownGalleryFake counts ticks, so 200 is 10 seconds, while Pazuzu's
     * Enter Mind cooldown counts seconds; check the unit before copying a value between them.
     * learnRequired and epGateRatio are described as matching Imitator, but they are separate
     * fields here, so each must be edited on its own.
     */
    public static class Artist extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire Artist (evolution from Imitator). */
        @Comment("Magicule cost to acquire Artist (evolution from Imitator).")
        public double mpAcquirement = 750_000.0D;

        /** Catalog entries required to evolve Imitator into Artist. */
        @Comment("Catalog entries required to evolve Imitator into Artist.")
        public int evolutionCatalogRequired = 30;

        /** Whether Artist evolution is allowed. */
        @Comment("Whether Artist evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        /** Number of learning pulses required to fully learn a target (same as Imitator). */
        @Comment("Number of learning pulses required to fully learn a target (same as Imitator).")
        public int learnRequired = 100;

        /** EP ratio gate for acting as a player (same as Imitator). */
        @Comment("EP ratio gate for acting as a player (same as Imitator).")
        public double epGateRatio = 0.5;

        /** Magicule cost for Gallery Fake skill acquisition. */
        @Comment("Magicule cost for Gallery Fake skill acquisition.")
        public double magiculeCostGalleryFake = 500_000.0D;

        /** Cooldown for Gallery Fake skill acquisition in ticks (20 ticks = 1 second). */
        @Comment("Cooldown for Gallery Fake skill acquisition in ticks (20 ticks = 1 second).")
        public int cooldownGalleryFake = 200;

    }

    /**
     * Pazuzu field, declared last and apart from its class; the name-resolution note on the Sariel
     * field applies here as well.
     */
    public TheCasino TheCasino = new TheCasino();

    public static class TheCasino extends Default {
        @Override public boolean enableUltimateEvolution() { return enableUltimateEvolution; }
        @Override public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("The Cost for the Ultimate Skill: The Casino.")
        public double mpAcquirement = 1_000_000.0D;
        @Comment("Whether The Casino evolution is allowed.")
        public boolean enableUltimateEvolution = true;
        @Comment("Magicule cost to activate The Casino.")
        public double magiculeCost = 1_000.0D;
        @Comment("Maximum number of active deals a player can have.")
        public int maxActiveDeals = 50;
        @Comment("Percentage the house takes from every gamble.")
        public double houseCutPercentage = 10.0D;
    }

    public DragoNova DragoNova = new DragoNova();

    /** Magicule-charged Drago Nova (a straight beam) and Drago Buster (a barrage of seeking beams). */
    public static class DragoNova extends ManasSubConfig {
        @Comment("Ticks Drago Nova takes to fully charge.")
        public int novaChargeTicks = 220;
        @Comment("Max magicule Drago Nova burns across a full charge.")
        public double novaMaxMagiculeCost = 1_000_000.0D;
        @Comment("The Damage of Drago Nova at the lowest charge.")
        public float novaMinDamage = 100;
        @Comment("The Damage of Drago Nova at full charge.")
        public float novaMaxDamage = 2300;
        @Comment("The width of Drago Nova before the first tier (in blocks).")
        public float novaBaseWidth = 1;
        @Comment("The charge needed for the first width tier of Drago Nova (0-1).")
        public double novaTier1Charge = 0.3;
        @Comment("The width of Drago Nova at the first tier (in blocks).")
        public float novaTier1Width = 3;
        @Comment("The charge needed for the second width tier of Drago Nova (0-1).")
        public double novaTier2Charge = 0.6;
        @Comment("The width of Drago Nova at the second tier (in blocks).")
        public float novaTier2Width = 6;
        @Comment("The charge needed for the third width tier of Drago Nova (0-1).")
        public double novaTier3Charge = 0.9;
        @Comment("The width of Drago Nova at the third tier (in blocks).")
        public float novaTier3Width = 9;
        @Comment("The range of Drago Nova (in blocks).")
        public double novaRange = 96;
        @Comment("Whether Drago Nova carves through terrain when griefing is allowed.")
        public boolean novaPierceTerrain = true;
        @Comment("The length Drago Nova takes to widen to its full width (in blocks).")
        public float novaConeLength = 12;
        @Comment("The amount of damage pulses of Drago Nova.")
        public int novaPulses = 4;
        @Comment("The Cooldown of Drago Nova (in seconds).")
        public int novaCooldown = 45;
        @Comment("Ticks Drago Buster takes to fully charge.")
        public int busterChargeTicks = 80;
        @Comment("Max magicule Drago Buster burns across a full charge.")
        public double busterMaxMagiculeCost = 300_000.0D;
        @Comment("The Damage of each beam of Drago Buster at the lowest charge.")
        public float busterMinDamage = 100;
        @Comment("The Damage of each beam of Drago Buster at full charge.")
        public float busterMaxDamage = 300;
        @Comment("The amount of beams of Drago Buster.")
        public int busterBeams = 14;
        @Comment("The width of Drago Buster at the lowest charge.")
        public float busterMinWidth = 0.4f;
        @Comment("The width of Drago Buster at full charge.")
        public float busterMaxWidth = 1.8f;
        @Comment("The impact radius of Drago Buster at the lowest charge (in blocks).")
        public float busterMinImpactRadius = 0.75f;
        @Comment("The impact radius of Drago Buster at full charge (in blocks).")
        public float busterMaxImpactRadius = 2.5f;
        @Comment("The range of Drago Buster (in blocks).")
        public double busterRange = 48;
        @Comment("Whether Drago Buster impacts leave craters when griefing is allowed.")
        public boolean busterCraters = true;
        @Comment("The Cooldown of Drago Buster (in seconds).")
        public int busterCooldown = 12;
    }

    public Pazuzu Pazuzu = new Pazuzu();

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
    }}
