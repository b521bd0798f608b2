package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

/**
 * Holds one settings object per ultimate skill. Each field is named after its own nested type, so
 * a section is read as, for example, Azathoth.mpAcquirement.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {

    // --- Shared defaults for ultimate skills ---

    public abstract static class Default extends UltMastery {
        /**
         * The constructor is package-private, so Default can only be extended from this package.
         * Code outside it reads ultimates through the concrete nested types or through a Default
         * reference.
         */
        Default() {}

        /**
         * Each subclass returns its own public field here. Shared evolution code can then read the
         * toggle and the cost through a Default reference without knowing the concrete ultimate.
         */
        public abstract boolean enableUltimateEvolution();

        public abstract double mpAcquirementCost();
    }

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

    // --- Azathoth ---

    public Azathoth Azathoth = new Azathoth();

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

    public Belial Belial = new Belial();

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
}
