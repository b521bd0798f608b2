package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

/**
 * Configuration for the Nightmare ultimate skills. Each skill is a public field whose nested type
 * holds its settings, and the field shares its type's name. In an ambiguous expression such as
 * Cthulhu.x inside this class, Java resolves the name to the field, not the nested type.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {

    /**
     * This is the common base for every ultimate skill section. Each concrete subclass must say
     * whether evolution into it is enabled and what magicule cost acquiring it has.
     */
    public abstract static class Default extends UltMastery {
        /**
         * The package-private constructor means only classes in this package can extend Default.
         */
        Default() {}

        public abstract boolean enableUltimateEvolution();

        /**
         * Default keeps no cost of its own. Each subclass backs this with its own mpAcquirement
         * field, so the cost is set per skill.
         */
        public abstract double mpAcquirementCost();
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

}
