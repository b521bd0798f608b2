/*
 * Holds default tuning values for a set of Nightmare intrinsic skills as one ManasConfig, whose
 * getFileName returns a fixed nested path. The top-level class has one public field per skill, and
 * each holds its own instance of a static nested ManasSubConfig type whose public fields carry the
 * defaults, most of them annotated with @Comment. Several skills reuse a type
 * (BurstTransformation, ElementalReleaseTune), but each field gets a separate instance, so editing
 * one skill's block leaves the others unchanged. The only logic beyond field initializers is the
 * MaterialTierSettings.of factory and Hellblaze's private mode builders, which fill objects during
 * construction. Nothing in this class reads the values, and units vary between ticks, seconds,
 * minutes and hours, and between 0–1 and 0–100 chance scales.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

/**
 * Shared skill values for Nightmare intrinsic abilities.
 */
public class NightmareIntrinsicSkillConfig extends ManasConfig {
    /**
     * Returns a constant relative path with forward-slash separators and no extension. The value
     * is the same for every instance, so any two instances of this class report one name.
     */
    public String getFileName(){
        return "nightmare/ability/skill/nightmare_intrinsic";
    }

    /**
     * Builds a throwaway GoddessIncarnation only to copy its list reference. No GoddessIncarnation
     * field exists at the top level, so the skill list sits directly on this config and the nested
     * type serves only as the source of its default. The default comes from List.of, which is
     * unmodifiable, so a runtime change must assign a new list; calling add or remove throws
     * UnsupportedOperationException.
     */
    public List<String> goddessAllowedUniqueSkills = new GoddessIncarnation().goddessAllowedUniqueSkills;

    /**
     * Each skill block is a public, non-final field initialized to a fresh nested sub-config, so a
     * caller can replace a whole block or change single values in it. Most field names equal their
     * type names, which Java allows because field and type names live in separate namespaces.
     */
    public GiantDance GiantDance = new GiantDance();
    public HeavyMetal HeavyMetal = new HeavyMetal();
    /**
     * AssaultMode and Apotheosis share the BurstTransformation type but hold distinct instances.
     * Both start with identical defaults (20,000 EP, a 1200-tick cooldown and so on) and can be
     * tuned independently.
     */
    public BurstTransformation AssaultMode = new BurstTransformation();
    public BurstTransformation Apotheosis = new BurstTransformation();
    /**
     * Seven release skills reuse ElementalReleaseTune, with one instance each. They all start from
     * the same defaults, and changing DarkMagicRelease's multiplier leaves FireKiRelease at 2.0.
     */
    public ElementalReleaseTune DarkMagicRelease = new ElementalReleaseTune();
    public ElementalReleaseTune HolyMagicRelease = new ElementalReleaseTune();
    public ElementalReleaseTune SteelKiRelease = new ElementalReleaseTune();
    public ElementalReleaseTune WaterKiRelease = new ElementalReleaseTune();
    public ElementalReleaseTune PoisonKiRelease = new ElementalReleaseTune();
    public ElementalReleaseTune FireKiRelease = new ElementalReleaseTune();
    public ElementalReleaseTune SaintChiRelease = new ElementalReleaseTune();
    public DemonicPower DemonicPower = new DemonicPower();
    public MagicRegeneration MagicRegeneration = new MagicRegeneration();
    public MagicalEye MagicalEye = new MagicalEye();
    public BlackFlameThunder BlackFlameThunder = new BlackFlameThunder();
    public SteelDragonArmor SteelDragonArmor = new SteelDragonArmor();
    public WaterDragonArmor WaterDragonArmor = new WaterDragonArmor();
    public FireDragonArmor FireDragonArmor = new FireDragonArmor();
    public PoisonDragonArmor PoisonDragonArmor = new PoisonDragonArmor();
    public Hellblaze Hellblaze = new Hellblaze();
    public SpiritTreeBlessing SpiritTreeBlessing = new SpiritTreeBlessing();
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
    public Avalon Avalon = new Avalon();
    public Ideal Ideal = new Ideal();
    /**
     * These three field names differ from their types: MaterialCreation holds
     * MaterialCreationSettings, and the same pattern applies to ConceptualExistence and
     * DivineWisdomCore. Code refers to them by the shorter field names.
     */
    public MaterialCreationSettings MaterialCreation = new MaterialCreationSettings();
    public ConceptualExistenceSettings ConceptualExistence = new ConceptualExistenceSettings();
    public DivineWisdomCoreSettings DivineWisdomCore = new DivineWisdomCoreSettings();

    /**
     * The top-level field list is not confined to this group. AquaticRegeneration and the soul
     * blocks are declared further down, next to their nested classes.
     */
    public DragonFactorHaki DragonFactorHaki = new DragonFactorHaki();
    public DragonPossession DragonPossession = new DragonPossession();
    public Dragonification Dragonification = new Dragonification();

    /**
     * Shared by the seven release fields above and by DarkChiRelease.equipmentBreak. The numeric
     * types differ by role: multipliers and flat bonuses are float, durability multipliers are
     * int, and the EP bypass threshold is double.
     */
    public static class ElementalReleaseTune extends ManasSubConfig {
        @Comment("Multiplier on matching elemental damage while released.")
        public float elementDamageMultiplier = 2.0f;
        /**
         * By default the mastered flat bonus is twice the unmastered one, 400 against 200.
         */
        @Comment("Flat bonus when battlewill + released (not mastered).")
        public float battlewillFlatBonus = 200.0f;
        @Comment("Flat bonus when battlewill + released (mastered).")
        public float battlewillFlatBonusMastered = 400.0f;
        /**
         * As the annotations word it, a 30-damage hit gives max(1, 30 / 6) = 5, times 4 = 20
         * durability, and doubles to 40 when mastered. A 3-damage hit gives max(1, 0.5) = 1, so at
         * least 4 before mastery.
         */
        @Comment("Durability break uses max(1, damage / this).")
        public float durabilityFromDamageDivisor = 6.0f;
        @Comment("Multiplier after divisor for durability loss.")
        public int durabilityBreakBaseMultiplier = 4;
        @Comment("Extra durability multiplier when mastered (multiplicative).")
        public int durabilityMasterMultiplier = 2;
        /**
         * Java ignores the underscore digit separator, so the value is one million. It is a
         * double, so fractional EP values compare against it directly.
         */
        @Comment("Skip durability break if stack custom EP is at least this.")
        public double itemEpBypassThreshold = 1_000_000.0d;
    }

    /**
     * Timing fields are in game ticks. At the standard 20 ticks per second, the 1200-tick cooldown
     * is 60 seconds, the 3600-tick effect lasts three minutes and the mastered 7200-tick effect
     * lasts six minutes.
     */
    public static class BurstTransformation extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 20_000d;
        @Comment("Cooldown (ticks) after activating burst.")
        public int applyCooldownTicks = 1200;
        @Comment("Effect duration (ticks) when not mastered.")
        public int effectDurationTicks = 3600;
        @Comment("Effect duration (ticks) when mastered.")
        public int effectDurationMasteredTicks = 7200;
        @Comment("Mob effect amplifier for burst state.")
        public int effectAmplifier = 1;
        /**
         * With an interval of 6, mastery would be granted once in every 6 active ticks, about 3.3
         * times a second. An interval of 1 would grant it every tick.
         */
        @Comment("Grant mastery every N ticks while active.")
        public int masteryPointEveryTicks = 6;
    }

    /**
     * GiantDance and HeavyMetal declare the same seven cost and timing fields with equal defaults,
     * but as separate classes, so their defaults can diverge. HeavyMetal also adds two resistance
     * amplifiers.
     */
    public static class GiantDance extends ManasSubConfig {
        @Comment("Magicule cost to transform.")
        public double magiculeCost = 5000d;
        @Comment("Giant Dance effect duration (ticks) when not mastered.")
        public int effectDurationTicks = 3600;
        @Comment("Giant Dance effect duration (ticks) when mastered.")
        public int effectDurationMasteredTicks = 7200;
        @Comment("Cooldown (ticks) after removing the transformation early.")
        public int removeEarlyCooldownTicks = 600;
        @Comment("Cooldown (ticks) after applying transformation.")
        public int applyCooldownTicks = 780;
        /**
         * The mastered apply cooldown defaults to 960 ticks (48 seconds), longer than the 780-tick
         * (39 seconds) normal one.
         */
        @Comment("Cooldown (ticks) after applying transformation when mastered.")
        public int applyCooldownMasteredTicks = 960;
        /**
         * Amplifiers count from zero in the Minecraft mob effect convention, so 0 is the first
         * level of the effect.
         */
        @Comment("Mob effect amplifier for Giant Dance (usually 0).")
        public int effectLevel = 0;
    }

    public static class HeavyMetal extends ManasSubConfig {
        @Comment("Magicule cost to transform.")
        public double magiculeCost = 5000d;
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
        /**
         * Under the same zero-based count, amplifier 2 is level III.
         */
        @Comment("Resistance amplifier when mastered.")
        public int resistanceLevelMastered = 2;
    }

    /**
     * DemonicPower has two ways to grant strengthen: a toggled drain path with its own duration
     * and amplifier, and a press path with normal and mastered pairs. Per the strip annotation,
     * the default limit of 2 covers the toggle amplifier and the unmastered press amplifier (both
     * 2), but not the mastered press amplifier of 4.
     */
    public static class DemonicPower extends ManasSubConfig {
        @Comment("Learning / obtainment cost.")
        public double epAcquirement = 30d;
        /**
         * The cost (30) and the requirement minimum (20,000) are separate fields, so raising one
         * doesn't move the other.
         */
        @Comment("Minimum EP to meet requirement.")
        public double meetEpThreshold = 20_000d;
        @Comment("Magicule cost per tick / toggle use.")
        public double magiculeCost = 30d;
        @Comment("Strengthen duration (ticks) while toggled drain path.")
        public int strengthenTickDuration = 240;
        @Comment("Strengthen amplifier while toggled.")
        public int strengthenTickAmplifier = 2;
        @Comment("Strengthen duration (ticks) on press when not mastered.")
        public int pressDurationNormal = 1200;
        @Comment("Strengthen duration (ticks) on press when mastered.")
        public int pressDurationMastered = 2400;
        @Comment("Strengthen amplifier on press when not mastered.")
        public int pressAmplifierNormal = 2;
        @Comment("Strengthen amplifier on press when mastered.")
        public int pressAmplifierMastered = 4;
        @Comment("Strip strengthen on toggle off if amplifier at most this.")
        public int toggleOffStripMaxAmplifier = 2;
    }

    public static class MagicRegeneration extends ManasSubConfig {
        @Comment("Learning cost.")
        public double epAcquirement = 30d;
        @Comment("Minimum EP for requirement.")
        public double meetEpThreshold = 20_000d;
        @Comment("Magicule restored when not mastered.")
        public double regenAmount = 10_000_000d;
        /**
         * The mastered restore of 500,000,000 is 50 times the normal 10,000,000. Both are whole
         * numbers far below 2^53, so a double holds them exactly.
         */
        @Comment("Magicule restored when mastered.")
        public double regenAmountMastered = 500_000_000d;
        /**
         * 1800 ticks is 90 seconds at 20 ticks per second.
         */
        @Comment("Cooldown (ticks) after use.")
        public int cooldownTicks = 1800;
    }

    public static class MagicalEye extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 20_000d;
        @Comment("Learning cost.")
        public double learningCost = 1_000d;
        /**
         * Chances here use a 0–1 scale, while Avalon states its dodge chances out of 100. Values
         * copied between these blocks need converting: 0.5 here is 50.0 there.
         */
        @Comment("Dodge chance when not mastered (0–1).")
        public float dodgeChanceNormal = 0.5f;
        @Comment("Dodge chance when mastered.")
        public float dodgeChanceMastered = 0.7f;
        /**
         * A multiplier of 0.7 keeps 70% of incoming damage, so a 100-damage hit lands as 70
         * unmastered and as 50 at the mastered 0.5.
         */
        @Comment("Incoming damage multiplier when not mastered (retain this fraction).")
        public float takenDamageMultiplierNormal = 0.7f;
        @Comment("Incoming damage multiplier when mastered.")
        public float takenDamageMultiplierMastered = 0.5f;
        /**
         * The critical bonuses are ints, unlike Ideal's double critChance, so fractional values
         * can't be set here.
         */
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
         * This minimum is a double while the analysis distances are ints. With the defaults, the
         * unmastered distance of 5 exactly equals 5.0, so a >= comparison passes and a >
         * comparison would not.
         */
        @Comment("Minimum analysis distance for canTick check.")
        public double canTickMinAnalysisDistance = 5.0d;
    }

    public static class BlackFlameThunder extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 500d;
        @Comment("Learning cost.")
        public double learningCost = 500d;
        /**
         * This block caps mastery at 5000, while SpiritTreeBlessing uses 1000; each block carries
         * its own cap.
         */
        @Comment("Max mastery.")
        public int maxMastery = 5000;
        @Comment("Physical hit damage multiplier while toggled (non-fire).")
        public float physicalHitMultiplier = 1.5f;
        @Comment("Fire ticks applied on physical proc.")
        public int igniteTicks = 60;
        /**
         * At 10, a matching 20-damage fire hit would become 200, far above the effect of the 1.5
         * physical multiplier just above.
         */
        @Comment("Multiplier for fire/lightning/light while flame+thunder.")
        public float elementalBoostMultiplier = 10f;
        /**
         * The cost is charged per proc, so 40 procs spend 200 magicules.
         */
        @Comment("Magicule cost per on-touch proc.")
        public double touchOnHitMagiculeCost = 5d;
        @Comment("Black burn duration (ticks).")
        public int blackBurnDurationTicks = 200;
        /**
         * With zero-based amplifiers, 1 is level II and the mastered 2 is level III. Hellblaze's
         * black burn defaults are one lower, at 0 and 1.
         */
        @Comment("Black burn amplifier when not mastered.")
        public int blackBurnLevelNormal = 1;
        @Comment("Black burn amplifier when mastered.")
        public int blackBurnLevelMastered = 2;
    }

    /**
     * The four elemental dragon armors have identical fields and defaults but are separate classes
     * rather than one reused type, so changing one class's defaults doesn't carry over to the
     * others. Mastered values double the normal ones: armor 50 to 100, toughness 8 to 16.
     */
    public static class SteelDragonArmor extends ManasSubConfig {
        @Comment("Armor bonus when not mastered.")
        public int armorNormal = 50;
        @Comment("Armor bonus when mastered.")
        public int armorMastered = 100;
        @Comment("Toughness when not mastered.")
        public float toughnessNormal = 8f;
        @Comment("Toughness when mastered.")
        public float toughnessMastered = 16f;
        /**
         * An interval of 10 ticks gives two mastery grants per second.
         */
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 10;
    }

    public static class FireDragonArmor extends ManasSubConfig {
        @Comment("Armor bonus when not mastered.")
        public int armorNormal = 50;
        @Comment("Armor bonus when mastered.")
        public int armorMastered = 100;
        @Comment("Toughness when not mastered.")
        public float toughnessNormal = 8f;
        @Comment("Toughness when mastered.")
        public float toughnessMastered = 16f;
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 10;
    }

    public static class PoisonDragonArmor extends ManasSubConfig {
        @Comment("Armor bonus when not mastered.")
        public int armorNormal = 50;
        @Comment("Armor bonus when mastered.")
        public int armorMastered = 100;
        @Comment("Toughness when not mastered.")
        public float toughnessNormal = 8f;
        @Comment("Toughness when mastered.")
        public float toughnessMastered = 16f;
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 10;
    }

    public static class WaterDragonArmor extends ManasSubConfig {
        @Comment("Armor bonus when not mastered.")
        public int armorNormal = 50;
        @Comment("Armor bonus when mastered.")
        public int armorMastered = 100;
        @Comment("Toughness when not mastered.")
        public float toughnessNormal = 8f;
        @Comment("Toughness when mastered.")
        public float toughnessMastered = 16f;
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 10;
    }

    /**
     * Unlike the four elemental armors, this block has lower armor (40/80), much higher toughness
     * (50/500) and an attack bonus. Its mastered toughness and attack are ten times the normal
     * values rather than double.
     */
    public static class HellblazeDragonArmor extends ManasSubConfig {
        @Comment("Learning cost.")
        public double epAcquirement = 25_000d;
        @Comment("Armor when not mastered.")
        public int armorNormal = 40;
        @Comment("Armor when mastered.")
        public int armorMastered = 80;
        @Comment("Toughness when not mastered.")
        public float toughnessNormal = 50f;
        @Comment("Toughness when mastered.")
        public float toughnessMastered = 500f;
        @Comment("Attack damage bonus when not mastered.")
        public double attackBonusNormal = 30d;
        @Comment("Attack damage bonus when mastered.")
        public double attackBonusMastered = 300d;
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 10;
    }

    public static class LockSkill extends ManasSubConfig {
        @Comment("Learning cost.")
        public double epAcquirement = 30d;
        /**
         * Per the annotation, this minimum applies with the plunder gamerule on. CNPCLock sets its
         * own threshold for the same gamerule, separately from this one.
         */
        @Comment("Minimum EP with plunder gamerule.")
        public double meetEpThreshold = 10_000d;
        @Comment("Magicule cost.")
        public double magiculeCost = 30d;
    }

    /**
     * Read together, holding for ten seconds means 10 magicule checks at the 20-tick interval and
     * 1000 magicules spent. Each concealment refresh lasts 5 ticks, a quarter of that interval.
     */
    public static class HiddenVoid extends ManasSubConfig {
        @Comment("Held tick interval for magicule check.")
        public int heldMagiculeCheckInterval = 20;
        @Comment("Presence concealment duration (ticks) per refresh.")
        public int concealmentDurationTicks = 5;
        @Comment("Concealment amplifier.")
        public int concealmentAmplifier = 1;
        @Comment("Magicule spent at each held check.")
        public double magiculeCostPerCheck = 100d;
    }

    /**
     * The annotations describe a proc cost of base magicule divided by 100, held between 5000 and
     * 1,000,000. A base of 2,000,000 gives 20,000. A base of 100,000 gives 1000, which is raised
     * to 5000. A base of 500,000,000 gives 5,000,000, which is cut to 1,000,000.
     */
    public static class ChaosStrikes extends ManasSubConfig {
        @Comment("EP obtainment cost.")
        public double epAcquirement = 5_000d;
        @Comment("Max extra damage from EP scaling.")
        public double maxScaledDamage = 500d;
        @Comment("Target EP reference for scaling.")
        public double scalingReferenceEp = 5_000_000d;
        @Comment("Hits per toggle cycle.")
        public int hitsPerCycle = 3;
        @Comment("Minimum magicule spent per proc.")
        public double procMagiculeMin = 5000d;
        @Comment("Magicule cost divisor from base magicule.")
        public double procMagiculeFromBaseDivisor = 100d;
        @Comment("Maximum magicule spent per proc.")
        public double procMagiculeMax = 1_000_000d;
    }

    /**
     * The 60-tick cooldown (3 seconds) is far shorter than the 1200-tick (one minute) blockade, so
     * with defaults a re-cast is possible long before an earlier blockade ends.
     */
    public static class AnchorWave extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double castMagiculeCost = 50000d;
        @Comment("Effect radius (blocks).")
        public double radius = 20d;
        @Comment("Spatial blockade duration (ticks) on entities.")
        public int blockadeDurationTicks = 1200;
        @Comment("Cooldown (ticks) after cast.")
        public int cooldownTicks = 60;
    }

    public static class DarkChiRelease extends ManasSubConfig {
        /**
         * This is a separate ElementalReleaseTune from the top-level release fields, so
         * DarkChiRelease's equipment-break tuning is edited here. It starts from the same defaults
         * as the others and has no annotation of its own.
         */
        public ElementalReleaseTune equipmentBreak = new ElementalReleaseTune();
        @Comment("Armor from aura multiplier when not mastered.")
        public double armorFromAuraMultiplierNormal = 0.01d;
        @Comment("Armor from aura multiplier when mastered.")
        public double armorFromAuraMultiplierMastered = 0.015d;
        @Comment("Aura drain per tick when mastered.")
        public double auraDrainMastered = 0.5d;
        /**
         * Mastery halves the per-tick drain from 1.0 to 0.5, which is 20 against 10 aura a second
         * at 20 ticks per second.
         */
        @Comment("Aura drain per tick when not mastered.")
        public double auraDrainNormal = 1.0d;
        @Comment("Targeting range for soul strike.")
        public float soulStrikeRange = 8f;
        /**
         * At 0.3, a target with 10,000 max EP qualifies for execution at 2,500 current EP but not
         * at 3,500.
         */
        @Comment("Execute when target EP below this fraction of max.")
        public double executeEpFraction = 0.3d;
        /**
         * The fraction is above 1, so a 40-health target takes 1.2 × 40 = 48 damage.
         */
        @Comment("Non-execute damage as fraction of target max health.")
        public float pierceDamageHealthFraction = 1.2f;
        @Comment("Cooldown (ticks) when not mastered.")
        public int cooldownTicksNormal = 300;
        @Comment("Cooldown (ticks) when mastered.")
        public int cooldownTicksMastered = 200;
        @Comment("Aura spent on each soul strike.")
        public double soulStrikeAuraCost = 2000d;
    }

    /**
     * Calamity drains twice DarkChiRelease's per-tick aura (2.0 normal, 1.0 mastered), which is 40
     * and 20 aura a second. With 100,000 aura the annotated fractions give an attack bonus of 1000
     * or 2000 and an on-damage heal of 2000 or 4000.
     */
    public static class CalamityChiRelease extends ManasSubConfig {
        @Comment("Attack bonus from aura fraction when not mastered.")
        public double attackFromAuraFractionNormal = 0.01d;
        @Comment("Attack bonus from aura fraction when mastered.")
        public double attackFromAuraFractionMastered = 0.02d;
        @Comment("Aura drain per tick when not mastered.")
        public double auraDrainNormal = 2.0d;
        @Comment("Aura drain per tick when mastered.")
        public double auraDrainMastered = 1.0d;
        @Comment("Heal on damage dealt: aura * this when not mastered.")
        public double onDamageHealAuraFractionNormal = 0.02d;
        @Comment("Heal on damage dealt when mastered.")
        public double onDamageHealAuraFractionMastered = 0.04d;
        @Comment("Mastery tick interval.")
        public int masteryTickInterval = 6;
    }

    /**
     * A base of 5 aura per tick is 100 a second. The passive part adds 1% of aura, for example 100
     * on 10,000 aura. Setting masterDoublesPassiveRegen to false keeps the mastered passive regen
     * at the unmastered value.
     */
    public static class SaintChiExtras extends ManasSubConfig {
        @Comment("Flat aura added per tick (scaled by mastered 2x on regen line).")
        public double auraTickBase = 5d;
        @Comment("Multiplier on aura for passive regen component.")
        public double auraPassiveRegenFraction = 0.01d;
        @Comment("Master doubles passive regen.")
        public boolean masterDoublesPassiveRegen = true;
        @Comment("SHP heal from aura fraction press when not mastered.")
        public double pressShpFromAuraNormal = 0.02d;
        @Comment("SHP heal from aura fraction when mastered.")
        public double pressShpFromAuraMastered = 0.03d;
        @Comment("HP heal from aura fraction when not mastered.")
        public double pressHpFromAuraNormal = 0.01d;
        @Comment("HP heal from aura fraction when mastered.")
        public double pressHpFromAuraMastered = 0.02d;
        @Comment("Ally radius for press heal.")
        public double pressAllyRadius = 10d;
        @Comment("Cooldown ticks when not mastered.")
        public int pressCooldownNormal = 80;
        @Comment("Cooldown ticks when mastered.")
        public int pressCooldownMastered = 40;
        /**
         * Each press heal costs 1000 aura. With 100,000 aura, a mastered press heals 3000 SHP and
         * 2000 HP by the fractions above.
         */
        @Comment("Aura spent on each press heal.")
        public double pressAuraCost = 1000d;
        @Comment("Mastery tick interval while toggled.")
        public int masteryTickInterval = 6;
    }

    /**
     * Held ticks drive three intervals: particles every 10 ticks, the heal, regen and drowsiness
     * step every 20, and mastery every 100. Over 100 held ticks that gives 10 bursts of 8
     * particles, 5 channel ticks and one mastery point.
     */
    public static class DreamManipulation extends ManasSubConfig {
        @Comment("Magicule cost while channeling.")
        public double magiculeCost = 5_000d;
        @Comment("Particle burst every N held ticks (server).")
        public int particleIntervalTicks = 10;
        @Comment("Particles per burst.")
        public int particleCount = 8;
        @Comment("Mastery point every N held ticks (after first tick).")
        public int masteryIntervalTicks = 100;

        @Comment("Heal / MP-AP regen / drowsiness stack tick interval.")
        public int channelTickInterval = 20;

        @Comment("Flat HP heal each channel tick.")
        public float hpHealFlat = 10f;
        /**
         * For a mastered user with 200 max health, each channel tick heals 10 + 0.01 × 200 = 12
         * HP; unmastered, it stays at the flat 10.
         */
        @Comment("Extra HP heal as fraction of max health when mastered (each channel tick).")
        public float hpHealMaxHealthFractionMastered = 0.01f;
        @Comment("Flat SHP heal each channel tick.")
        public float shpHealFlat = 10f;
        @Comment("Extra SHP heal as fraction of max SHP when mastered (each channel tick).")
        public float shpHealMaxFractionMastered = 0.01f;

        @Comment("Regen rate passed to mpRegen / apRegen helpers.")
        public float mpApRegenRate = 20f;

        @Comment("Drowsiness application radius when not mastered.")
        public float debuffRadiusNormal = 5f;
        @Comment("Drowsiness application radius when mastered.")
        public float debuffRadiusMastered = 10f;
        /**
         * Drowsiness starts at 200 ticks (10 seconds), or 400 when mastered. Each channel tick
         * adds 20 ticks, which equals channelTickInterval, so with defaults each channel step
         * extends the effect by exactly one step's length.
         */
        @Comment("Initial drowsiness duration (ticks) when not mastered.")
        public int drowsinessDurationTicksNormal = 200;
        @Comment("Initial drowsiness duration (ticks) when mastered.")
        public int drowsinessDurationTicksMastered = 400;
        @Comment("Ticks added to existing drowsiness each channel tick.")
        public int drowsinessExtendTicks = 20;
    }

    /**
     * Avalon's two chances are independent fields on a 0–100 scale, so 50.0 is even odds.
     */
    public static class Avalon extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 10000.0;

        @Comment("Dodge chance for Non-Magical attacks out of 100.")
        public double dodgeChance = 50.0;

        @Comment("Dodge chance for Projectile attacks out of 100.")
        public double projectileChance = 50.0;
    }

    /**
     * Ideal and Avalon each name their 10,000 acquisition cost mpAcquirement, while most other
     * blocks use epAcquirement.
     */
    public static class Ideal extends ManasSubConfig {
        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 10000.0;

        @Comment("Critical Attack Chance.")
        public double critChance = 60.0;

        @Comment("Level of Luck granted passively by ideal.")
        public int luckMultiplier = 1;
    }

    /**
     * Tier costs from the MaterialTierSettings.of calls rise 10, 250, 5000, 50,000 and 500,000,
     * and Analysis ticks double from 20 to 320. Minimum Analysis levels climb 0, 0, 1, 2, 5, and
     * only Magic and Legendary consume the sample. softTier and maxTier are upper-case strings
     * while the tier fields have capitalized names, and nothing in this class maps one to the
     * other.
     */
    public static class MaterialCreationSettings extends ManasSubConfig {
        @Comment("EP obtainment cost (intrinsic skill parity).")
        public double epAcquirement = 10000.0;

        @Comment("Ray trace reach for Analysis when the main hand is empty.")
        public double reachDistance = 6.0;

        @Comment("Cooldown in Minecraft ticks after a completed Analysis.")
        public int analysisCooldownTicks = 40;

        /**
         * Per the annotations, each Analysis level removes 25% of the base time. For a Rare sample
         * at level 2, 80 ticks lose 2 × 20 = 40 ticks, and applying the mastered 0.75 afterward
         * gives 30. At level 4 the reduction equals the whole base time.
         */
        @Comment("Each point of Analysis Level shortens the Analysis channel by this fraction of its base time.")
        public double analysisSpeedPerLevel = 0.25;

        @Comment("Analysis channel time is multiplied by this when the skill is mastered.")
        public double masteredAnalysisTimeMultiplier = 0.75;

        /**
         * A mastered Legendary manifestation would cost 500,000 × 0.75 = 375,000 magicules.
         */
        @Comment("Manifestation magicule cost is multiplied by this when the skill is mastered.")
        public double masteredCostMultiplier = 0.75;

        /**
         * Going by field order, the default soft tier leaves Common and Refined paid from current
         * magicules, with Rare, Magic and Legendary above it.
         */
        @Comment("Highest tier paid from current magicules. Tiers above it cost base max magicules and the created items become bound.")
        public String softTier = "REFINED";

        @Comment("Highest tier Material Creation can analyze and manifest.")
        public String maxTier = "LEGENDARY";

        /**
         * A bound Legendary item that cost 500,000 max magicules returns 250,000 when dissolved.
         */
        @Comment("Fraction of the paid max magicules returned when a bound item is dissolved.")
        public double refundFraction = 0.5;

        @Comment("Tier used for items without a material_tier tag: RARITY (from the item's rarity) or FORBIDDEN.")
        public String untaggedFallback = "RARITY";
        /** Tier given to items without a tier tag: "RARITY" derives it from the item rarity, anything else makes them forbidden. */
        public String untaggedTier = "RARITY";
        /** Items whose EP is above this cannot be created (0 = no limit). */
        public double maxItemEP = 0.0;
        /** Whether the EP limit also counts the EP of evolved forms. */
        public boolean maxItemEPCountsEvolutions = false;

        /**
         * Each call builds its own MaterialTierSettings, so no two tiers share an instance. The
         * arguments are, in order, magiculeCost, analysisTicks, minAnalysisLevel and
         * consumeSample.
         */
        public MaterialTierSettings Common = MaterialTierSettings.of(10.0, 20, 0, false);
        public MaterialTierSettings Refined = MaterialTierSettings.of(250.0, 40, 0, false);
        public MaterialTierSettings Rare = MaterialTierSettings.of(5000.0, 80, 1, false);
        public MaterialTierSettings Magic = MaterialTierSettings.of(50000.0, 160, 2, true);
        public MaterialTierSettings Legendary = MaterialTierSettings.of(500000.0, 320, 5, true);
        @Comment("Destroy chance.")
        public double destroyChance = 0.25;
        @Comment("Research hits to learn.")
        public int researchHitsToLearn = 10;
        @Comment("Soft magicule threshold.")
        public int softMagiculeThreshold = 10_000;
        /**
         * 100 ticks is 5 seconds, a separate value from the 40-tick (2-second)
         * analysisCooldownTicks above.
         */
        @Comment("Understanding cooldown ticks.")
        public int understandingCooldownTicks = 100;
    }

    /**
     * A bare new MaterialTierSettings() carries exactly the values Common is built with (10.0, 20,
     * 0, false).
     */
    public static class MaterialTierSettings extends ManasSubConfig {
        @Comment("Magicule cost to manifest one item of this tier.")
        public double magiculeCost = 10.0;

        @Comment("Base Analysis channel time in ticks.")
        public int analysisTicks = 20;

        @Comment("Minimum Analysis Level needed to analyze this tier.")
        public int minAnalysisLevel = 0;

        @Comment("Whether a successful Analysis consumes the sample.")
        public boolean consumeSample = false;

        /**
         * Creates an instance that first takes the field defaults, then overwrites all four fields
         * with the arguments, so the result depends only on the arguments. Arguments are stored as
         * given, with no range checks.
         */
        public static MaterialTierSettings of(double magiculeCost, int analysisTicks, int minAnalysisLevel, boolean consumeSample) {
            MaterialTierSettings settings = new MaterialTierSettings();
            settings.magiculeCost = magiculeCost;
            settings.analysisTicks = analysisTicks;
            settings.minAnalysisLevel = minAnalysisLevel;
            settings.consumeSample = consumeSample;
            return settings;
        }
    }

    /**
     * Declared beside its nested class rather than in the list at the top; the placement changes
     * only the order in which fields are initialized.
     */
    public AquaticRegeneration AquaticRegeneration = new AquaticRegeneration();
    public static class AquaticRegeneration extends ManasSubConfig {
        @Comment("Base Magicule Cost to activate.")
        public double magiculeCost = 100D;
        @Comment("The level of the self-regeneration effect.")
        public int regenLevel = 3;
        @Comment("The level of the self-regeneration effect when mastered.")
        public int regenLevelMastered = 4;
    }

    public static class CNPCLock extends ManasSubConfig {
        @Comment("Learning cost.")
        public double learningCost = 30d;
        @Comment("Magicule cost.")
        public double magiculeCost = 30d;
        /**
         * 1e15d is ten to the fifteenth power, far above LockSkill's 10,000 threshold for the same
         * gamerule.
         */
        @Comment("Minimum EP when plunder gamerule is on.")
        public double meetEpThreshold = 1e15d;
    }

    /**
     * Entries are namespaced ids in namespace:path form, all under tensura.
     */
    public static class GoddessIncarnation extends ManasSubConfig {
        @Comment("Unique skills allowed when goddess plunder gamerule is on.")
        public List<String> goddessAllowedUniqueSkills = List.of(
                "tensura:spearhead",
                "tensura:usurper",
                "tensura:bewilder",
                "tensura:severer",
                "tensura:traveler",
                "tensura:thrower",
                "tensura:healer",
                "tensura:observer",
                "tensura:degenerate",
                "tensura:berserker",
                "tensura:survivor"
        );
    }

    /**
     * Unity durations are whole minutes, and both bounds double with mastery, from 5–20 to 10–40.
     * At 20 ticks a second, 5 minutes is 6000 ticks.
     */
    public static class ConceptualExistenceSettings extends ManasSubConfig {
        @Comment("Targeting range for Unity possession on non-player bodies.")
        public double unityRange = 12.0d;
        @Comment("Targeting range for binding to a player host.")
        public double hostRange = 32.0d;
        /**
         * These four doubles go to the possession checks as multipliers: resistance and EP use
         * 0.5, while health and spiritual health use 0.35.
         */
        @Comment("Resistance multiplier passed to Tensura possession checks for Unity.")
        public double unityResistanceMultiplier = 0.5d;
        @Comment("Health multiplier passed to Tensura possession checks for Unity.")
        public double unityHpMultiplier = 0.35d;
        @Comment("Spiritual-health multiplier passed to Tensura possession checks for Unity.")
        public double unityShpMultiplier = 0.35d;
        @Comment("EP multiplier passed to Tensura possession checks for Unity.")
        public double unityEpMultiplier = 0.5d;
        @Comment("Maximum attack copied into a borrowed Unity body.")
        public double unityMaxAttack = 5000.0d;
        @Comment("Maximum health copied into a borrowed Unity body.")
        public double unityMaxHealth = 5000.0d;
        @Comment("Minimum Unity possession duration in minutes before mastery.")
        public int unityMinMinutes = 5;
        @Comment("Maximum Unity possession duration in minutes before mastery.")
        public int unityMaxMinutes = 20;
        @Comment("Minimum Unity possession duration in minutes after mastery.")
        public int unityMinMinutesMastered = 10;
        @Comment("Maximum Unity possession duration in minutes after mastery.")
        public int unityMaxMinutesMastered = 40;
        @Comment("Minimum magicule transferred per second while Optimize Energy is channeled.")
        public double optimizeMinimumMagiculePerSecond = 100.0d;
        @Comment("Additional percent of the user's max magicule transferred per second while Optimize Energy is channeled.")
        public double optimizeMagiculePercentPerSecond = 0.01d;
    }

    /**
     * The Energy Optimization settings cover four modes. Magicule and aura each pair a per-second
     * minimum with a percent of max, while Holy Power is an int amount per second and Nihility a
     * double amount per second.
     */
    public static class DivineWisdomCoreSettings extends ManasSubConfig {
        /**
         * This field is a float, unlike the double percent fields below. Its 5-second period is
         * 100 ticks.
         */
        @Comment("Percent of max magicule drained every 5s while unbound (informational body).")
        public float informationalDrainPercent = 0.01f;
        @Comment("Passive mastery speed bonus while Divine Wisdom Core is active.")
        public double passiveMasteryBonus = 14.0d;
        @Comment("Passive learning speed bonus while Divine Wisdom Core is active.")
        public double passiveLearningBonus = 14.0d;

        @Comment("Mastery speed granted to the host while attached.")
        public double hostMasteryBonus = 14.0d;
        @Comment("Learning speed granted to the host while attached.")
        public double hostLearningBonus = 14.0d;
        @Comment("Cast speed multiplier bonus for the host (chant speed attribute).")
        public double hostCastSpeedBonus = 0.4d;

        // Hijacking
        public double hijackResistanceMultiplier = 0.5d;
        public double hijackHpMultiplier = 0.35d;
        public double hijackShpMultiplier = 0.35d;
        public double hijackEpMultiplier = 0.5d;
        public double hijackMaxAttack = 5000.0d;
        public double hijackMaxHealth = 5000.0d;
        public double hijackRange = 12.0d;
        /**
         * Units mix here: the minimum is in minutes (5), the maximum in hours (5, that is 300
         * minutes), and bodyDespawnTicks in ticks, where 6000 ticks is five minutes.
         */
        public int hijackMinMinutes = 5;
        public int hijackMaxHours = 5;
        public int bodyDespawnTicks = 6000;
        public double hostRange = 32.0d;

        @Comment("Cooldown (seconds) after locking an ego boost before you can pick again.")
        public int egoBoostCooldownSeconds = 300;

        /**
         * Spelling out java.util.List works the same as the imported List. The default is an
         * unmodifiable one-entry List.of, so extending it at runtime means assigning a new list.
         */
        @Comment("Unique/Ultimate skill IDs that cannot be boosted via ego/host locks (blacklist). Example: tensura:water_blade")
        public java.util.List<String> egoBoostBlacklist = java.util.List.of("tensura:water_blade");

        @Comment("Minimum MP transferred per second while Energy Optimization is set to Magicule.")
        public double energyOptimizationMinimumMagiculePerSecond = 500.0d;
        @Comment("Percent of max MP transferred per second while Energy Optimization is set to Magicule.")
        public double energyOptimizationMagiculePercentPerSecond = 0.01d;
        @Comment("Minimum AP transferred per second while Energy Optimization is set to Aura.")
        public double energyOptimizationMinimumAuraPerSecond = 100.0d;
        @Comment("Percent of max AP transferred per second while Energy Optimization is set to Aura.")
        public double energyOptimizationAuraPercentPerSecond = 0.01d;
        @Comment("Holy Power (Spiritrons) generated per second while Energy Optimization is set to Holy Power.")
        public int energyOptimizationSpiritronsPerSecond = 50;
        @Comment("Nihility generated per second while Energy Optimization is set to Nihility.")
        public double energyOptimizationNihilityPerSecond = 100.0d;
    }

    /**
     * Time values here are in seconds, not ticks: the 120-second duration is 2400 ticks and the
     * 300-second cooldown 6000 ticks. damage and armor are doubles written with int literals,
     * which Java widens.
     */
    public static class Dragonification extends ManasSubConfig {
        @Comment("The attack damage buff the user gains when activated.")
        public double damage = 60;
        @Comment("The armor buff the user gains when activated.")
        public double armor = 20;
        @Comment("The maximum size change in block when activated.")
        public int maxSize = 6;
        @Comment("The minimum size change in block when activated with Mastery.")
        public int minSize = 0;
        @Comment("The interaction range multiplier to apply with size when activated.")
        public float rangeMultiplier = 1.75f;
        @Comment("The duration in second that Dragonification lasts once activated.")
        public int duration = 120;
        @Comment("The cooldown in second once the effect runs out or deactivated.")
        public int cooldown = 300;
        @Comment("Whether the user can fly while transformed.")
        public boolean flight = true;
        @Comment("Whether the user regenerates while transformed.")
        public boolean regeneration = true;
        @Comment("Ticks between regeneration pulses while transformed.")
        public int regenerationInterval = 20;
        /**
         * For a user with 100 max health, each 20-tick pulse restores 100 × 0.04 + 4 = 8 health,
         * or 16 in water or rain if the multiplier scales the whole pulse.
         */
        @Comment("Share of max health restored each regeneration pulse while transformed (0.04 = 4%).")
        public double regenerationPercent = 0.04;
        @Comment("Flat health restored each regeneration pulse while transformed, on top of the percentage.")
        public double regenerationFlat = 4;
        @Comment("Regeneration multiplier while the user is in water or rain.")
        public double waterRegenerationMultiplier = 2.0;
    }

    public static class DragonPossession extends ManasSubConfig {
        @Comment("EP cost to acquire Dragon Possession.")
        public double epAcquirement = 1000.0d;
    }

    /**
     * Dragon Factor Haki tuning.
     */
    public static class DragonFactorHaki extends ManasSubConfig {
        /**
         * Per the annotations, EP counts above the 1.2M threshold up to the 2M cap, with 50 HP for
         * each 100k. At 1.5M EP that is 3 × 50 = 150 HP, and from 2M upward it stays at 8 × 50 =
         * 400 HP.
         */
        @Comment("EP required for Factor Bonus effects.")
        public double factorBonusEpThreshold = 1_200_000.0d;

        @Comment("Max EP counted for Earth HP scaling.")
        public double earthFactorBonusMaxEp = 2_000_000.0d;

        @Comment("Elemental Boon flat damage for non-corrosion elements.")
        public float boonFlatDamage = 50.0f;

        @Comment("Flat bonus applied to Blood Ray and Blood Drain damage for Vampiric Factor.")
        public float bloodFactorFlatBonus = 75.0f;

        @Comment("Elemental Boon multiplier for Corrosion.")
        public float boonCorrosionMultiplier = 3.0f;

        @Comment("Infinite Regeneration lock cooldown ticks applied by Corrosion Factor Bonus.")
        public int corrosionRegenLockTicks = 200;

        @Comment("Fire Factor Bonus durability damage multiplier.")
        public int fireDurabilityDamageMultiplier = 4;

        /**
         * The value is negative, so adding −0.50 lowers a base multiplier of 1.0 to 0.5.
         */
        @Comment("Water Factor Bonus: MAGIC_COST_MULTIPLIER additive multiplier.")
        public double waterMagicCostMultiplier = -0.50d;

        @Comment("Earth Factor Bonus HP per 100k EP over threshold.")
        public double earthHpPer100k = 50.0d;

        @Comment("Wind Factor Bonus auto-melee dodge chance bonus.")
        public double windMeleeDodgeBonus = 35.0d;

        @Comment("Wind Factor Bonus auto-projectile dodge chance bonus.")
        public double windProjectileDodgeBonus = 35.0d;

        @Comment("Wind Factor Bonus dodge negate bonus.")
        public double windDodgeNegateBonus = 35.0d;

        @Comment("Light Factor Bonus magicule regeneration bonus.")
        public double lightMagiculeRegenBonus = 4.0d;

        @Comment("Darkness Factor Bonus spiritual resistance/nullification degradation value.")
        public double darknessSpiritualResistDegradation = 1.0d;

        @Comment("Corrosion mastery Factor Bonus corrosion resistance/nullification degradation value.")
        public double corrosionResistDegradation = 1.0d;

        /**
         * Roll weights are split across the class, with these four here and seven further down.
         * The defaults total 195 (4 × 10 + 4 × 30 + 15 + 2 × 10). Under a proportional weighted
         * roll, Fire would come up 30 times in 195, about 15%, and Ender 10 in 195, about 5%. A
         * weight of 0 would leave that factor out of such a roll.
         */
        @Comment("Random roll weight for Ender.")
        public int enderWeight = 10;
        @Comment("Random roll weight for Nether.")
        public int netherWeight = 10;
        @Comment("Random roll weight for Holy.")
        public int holyWeight = 10;
        @Comment("Random roll weight for Daemonic.")
        public int daemonicWeight = 10;

        @Comment("Elemental Guard damage multiplier for matching element.")
        public double guardDamageMultiplier = 0.5d;

        @Comment("Dragon Haki Release pulse interval ticks.")
        public int releasePulseIntervalTicks = 20;

        @Comment("Dragon Haki Release target search radius.")
        public double releaseRadius = 5.0d;

        /**
         * At 0.2 there is one step per 20% of EP difference. A 50% difference covers two full
         * steps, adding 2 × 25 = 50 damage if partial steps are dropped.
         */
        @Comment("EP difference step fraction for Dragon Haki Release (0.2 = per 20%).")
        public double releaseEpDifferenceStepFraction = 0.2d;

        @Comment("Element damage added by Dragon Haki Release per EP step.")
        public float releaseDamagePerStep = 25.0f;

        @Comment("Confusion duration from Dragon Haki Release.")
        public int releaseConfusionDurationTicks = 60;

        /**
         * The cap of 3 is level IV under zero-based counting, and the 60-tick confusion lasts 3
         * seconds.
         */
        @Comment("Max confusion amplifier from Dragon Haki Release.")
        public int releaseConfusionMaxAmplifier = 3;

        @Comment("Space Factor Bonus aura interval ticks.")
        public int spaceAuraIntervalTicks = 20;

        @Comment("Space Factor Bonus aura range.")
        public double spaceAuraRadius = 6.0d;

        /**
         * An owner with 1,000,000 EP affects targets under 500,000 EP.
         */
        @Comment("Space Factor Bonus applies blockade when target EP is below this owner fraction.")
        public double spaceAuraTargetEpFraction = 0.5d;

        @Comment("Space Factor Bonus spatial blockade duration ticks.")
        public int spaceAuraDurationTicks = 60;

        @Comment("Random roll weight for Fire.")
        public int fireWeight = 30;

        @Comment("Random roll weight for Water.")
        public int waterWeight = 30;

        @Comment("Random roll weight for Earth.")
        public int earthWeight = 30;

        @Comment("Random roll weight for Wind.")
        public int windWeight = 30;

        @Comment("Random roll weight for Space.")
        public int spaceWeight = 15;

        @Comment("Random roll weight for Light.")
        public int lightWeight = 10;

        @Comment("Random roll weight for Darkness.")
        public int darknessWeight = 10;
    }

    /**
     * The soul blocks mix units: cooldowns and windows are in seconds, while Patience's blast
     * lifetime and Bravery's punch interval are in ticks.
     */
    public SoulDetermination SoulDetermination = new SoulDetermination();

    public static class SoulDetermination extends ManasSubConfig {
        @Comment("The Cooldown of Save in seconds.")
        public int saveCooldownSeconds = 5;
        @Comment("The Cooldown of Load in seconds.")
        public int loadCooldownSeconds = 60;
        @Comment("The Flame Damage of Slash.")
        public float slashDamage = 100f;
        @Comment("The Cooldown of Slash in seconds.")
        public int slashCooldownSeconds = 4;
        @Comment("The Cost of Slash.")
        public double slashMagiculeCost = 100d;
        @Comment("The speed of Slash.")
        public float slashSpeed = 5f;
        /**
         * Per the annotations, five kills within the 120-second (2400-tick) window after the first
         * refused death end the protection.
         */
        @Comment("Kills needed to actually die with Determination.")
        public int killsToDie = 5;
        @Comment("The time kills are counted for after the first refused death in seconds.")
        public int windowSeconds = 120;
        @Comment("The duration of immortality after reviving in seconds.")
        public int immortalSeconds = 10;
        @Comment("The duration of the damage boost after reviving in seconds.")
        public int damageBoostSeconds = 4;
        @Comment("The damage multiplier of the damage boost.")
        public float damageBoostMultiplier = 4f;
        @Comment("The duration the killing damage type is resisted in seconds.")
        public int resistSeconds = 120;
        /**
         * Only 10% of a resisted type's damage lands, so a 500-damage hit of that type does 50
         * during the 120-second resist period.
         */
        @Comment("Percent of damage taken from a resisted damage type. 0.1 = 10%")
        public float resistDamageTaken = 0.1f;
        @Comment("Percent of health restored when there is no save. 0.5 = 50%")
        public float noSaveHealthFraction = 0.5f;
    }

    public PatienceSoul PatienceSoul = new PatienceSoul();

    public static class PatienceSoul extends ManasSubConfig {
        @Comment("Percent of HP and SHP damage taken while enduring. 0.05 = 5%")
        public float endureDamageTaken = 0.05f;
        @Comment("The Water Damage of the blast.")
        public float blastDamage = 200f;
        /**
         * At 0.45 blocks per tick over an 80-tick lifetime, the blast travels up to 36 blocks, 9
         * blocks a second.
         */
        @Comment("The speed of the blast (blocks per tick).")
        public double blastSpeed = 0.45d;
        @Comment("The radius of the blast in blocks.")
        public float blastRadius = 1.75f;
        @Comment("The duration of the blast in ticks.")
        public int blastLifetimeTicks = 80;
        @Comment("Magicule cost of the blast.")
        public double blastMagiculeCost = 200d;
        @Comment("The Cooldown of the blast in seconds.")
        public int blastCooldownSeconds = 3;
    }

    public BraverySoul BraverySoul = new BraverySoul();

    public static class BraverySoul extends ManasSubConfig {
        @Comment("The damage multiplier while moving.")
        public float movingDamageMultiplier = 2f;
        @Comment("The damage taken multiplier while standing still.")
        public float stillDamageTakenMultiplier = 2f;
        /**
         * Twenty punches with 2 ticks between them span 38 ticks, just under two seconds, and deal
         * up to 20 × 20 = 400 spiritual damage if all of them land.
         */
        @Comment("The amount of punches in a barrage.")
        public int barragePunches = 20;
        @Comment("Ticks between punches of a barrage.")
        public int punchIntervalTicks = 2;
        @Comment("The SHP Damage of each punch.")
        public float punchSpiritualDamage = 20f;
        /**
         * 1.6 blocks per tick is 32 blocks a second, so a punch covers the 40-block range in 25
         * ticks.
         */
        @Comment("The speed of each punch (blocks per tick).")
        public double punchSpeed = 1.6d;
        @Comment("The range of the barrage in blocks.")
        public double targetRange = 40d;
        @Comment("The duration of Spiritual Anti-Heal in ticks.")
        public int antiHealTicks = 200;
        @Comment("Magicule cost of a barrage.")
        public double barrageMagiculeCost = 400d;
        @Comment("The Cooldown of the barrage in seconds.")
        public int barrageCooldownSeconds = 10;
    }

    public IntegritySoul IntegritySoul = new IntegritySoul();

    public static class IntegritySoul extends ManasSubConfig {
        /**
         * The 40-tick effect lasts four times the 10-tick refresh interval, so if each refresh
         * reapplies it, targets in the 80-block field are renewed well before expiry.
         */
        @Comment("The radius of the jamming field.")
        public double jammingRadius = 80d;
        @Comment("The duration of the jamming effects in ticks.")
        public int jammingEffectTicks = 40;
        @Comment("Ticks between jamming field refreshes.")
        public int jammingRefreshTicks = 10;
        @Comment("The Gravity Boost multiplier while toggled.")
        public double gravityBoostMultiplier = 4d;
    }

    public PerseveranceSoul PerseveranceSoul = new PerseveranceSoul();

    public static class PerseveranceSoul extends ManasSubConfig {
        @Comment("The duration of Restricted in ticks.")
        public int restrictedTicks = 200;
        @Comment("Damage multiplier against Restricted targets.")
        public float restrictedDamageMultiplier = 2f;
        @Comment("The max movement speed of Restricted targets.")
        public double movementSpeedCap = 0.4d;
        /**
         * Within each 40-tick cycle, a target is frozen for 20 ticks: one second frozen and one
         * second free.
         */
        @Comment("The length of Restricted's freeze cycle in ticks.")
        public int freezeCycleTicks = 40;
        @Comment("Ticks a Restricted target is frozen each cycle.")
        public int freezeTicks = 20;
    }

    public KindnessSoul KindnessSoul = new KindnessSoul();

    public static class KindnessSoul extends ManasSubConfig {
        /**
         * Blocking 40 damage costs 40 × 25 = 1000 magicules, and 40 spiritual damage costs 4000.
         * Separately, the shield drains 1% of max per second, which is 500 a second at 50,000 max.
         */
        @Comment("Magicules lost per damage blocked by the shield.")
        public double mpPerDamage = 25.0d;
        @Comment("Magicules lost per spiritual damage blocked by the shield.")
        public double mpPerSpiritualDamage = 100.0d;
        @Comment("Percent of max magicules the shield drains per second. 0.01 = 1%")
        public double shieldDrainPerSecond = 0.01d;
        @Comment("The size of the shield in blocks.")
        public double shieldSize = 3.0d;
        @Comment("The Cooldown of the shield after it breaks in seconds.")
        public int shieldBreakCooldown = 5;
        @Comment("The size of the guardian aura in blocks.")
        public double auraSize = 50d;
        @Comment("The duration of immortality from a death save in seconds.")
        public int deathSaveImmortalSeconds = 5;
        @Comment("Percent of max aura and magicules restored by a death save. 0.5 = 50%")
        public double deathSaveEpRestore = 0.5d;
        /**
         * This is in seconds, so 1200 is twenty minutes. The field name has no unit word, unlike
         * its neighbors.
         */
        @Comment("The time before used damage types reset in seconds.")
        public int deathTypeReset = 1200;
    }

    public JusticeSoul JusticeSoul = new JusticeSoul();

    /**
     * Revolver cooldowns are in ticks (40 normal, 0 mastered, so no delay), while Verdict
     * cooldowns are in seconds (2 and 1).
     */
    public static class JusticeSoul extends ManasSubConfig {
        @Comment("Magicule cost of the revolver and Verdict.")
        public double magiculeCostWeapon = 100d;
        @Comment("Magicule cost per revolver shot.")
        public double magiculeCostShot = 100d;
        @Comment("Magic damage per revolver shot.")
        public float magicDamage = 150f;
        @Comment("Magic damage per revolver shot when mastered.")
        public float magicDamageMastered = 300f;
        @Comment("The Spatial Damage of the beam.")
        public float spatialDamage = 50f;
        @Comment("The Cooldown of the revolver in ticks.")
        public int shotCooldownTicks = 40;
        @Comment("The Cooldown of the revolver when mastered in ticks.")
        public int shotCooldownTicksMastered = 0;
        @Comment("The range of the beam in blocks.")
        public double beamRange = 64d;
        @Comment("The range of Verdict in blocks.")
        public double verdictTargetRange = 48d;
        @Comment("The Magic Damage of Verdict.")
        public float verdictMagicDamage = 200f;
        @Comment("The burst radius of Verdict in blocks.")
        public double verdictBurstRadius = 6d;
        @Comment("The Cooldown of Verdict in seconds.")
        public int verdictCooldown = 2;
        @Comment("The Cooldown of Verdict when mastered in seconds.")
        public int verdictCooldownMastered = 1;
        @Comment("Melee dodge chance while toggled.")
        public double meleeDodge = 20d;
        @Comment("Projectile dodge chance while toggled.")
        public double projectileDodge = 20d;
        @Comment("Dodge negation chance while toggled.")
        public double dodgeNegation = 75d;
        @Comment("Presence Sense level while toggled.")
        public double presenceSense = 3d;
        @Comment("Space Attack Boost multiplier while toggled.")
        public double spaceBoost = 3d;
        /**
         * A double initialized with the float literal 1f, which Java widens to exactly 1.0.
         */
        @Comment("The level of Warp Shot.")
        public double warpShot = 1f;
        @Comment("The range of Warp Shot in blocks.")
        public double warpShotDistance = 64d;
        @Comment("Magicule cost of Warp Shot.")
        public double magiculeCostWarpShot = 50d;
    }

    /**
     * Hell Flare progress uses learn and mastery thresholds of 100 and 200 points. The cooldowns
     * are 10 ticks while learning and 1 tick while building mastery, with 2 ticks for Limited Hell
     * Flare.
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
         * Each mode gets its own NightmareSkillModeTune from a private static helper during
         * construction. Each helper sets only some fields and leaves the rest at that type's own
         * defaults; for example, the area and limited Hell Flare helpers set no magicule cost.
         */
        public NightmareSkillModeTune breath = hbBreath();
        public NightmareSkillModeTune ball = hbBall();
        public NightmareSkillModeTune hellFlareArea = hbHellFlareArea();
        public NightmareSkillModeTune limitedHellFlare = hbLimitedHellFlare();
        public NightmareSkillModeTune hellFlarePlasma = hbHellFlarePlasma();

        /**
         * Breath costs 50 magicules and deals 10 damage, rising to 20 when mastered.
         */
        private static NightmareSkillModeTune hbBreath() {
            var t = new NightmareSkillModeTune();
            t.magiculeCost = 50.0D;
            t.damage = 10.0F;
            t.damageMastered = 20.0F;
            return t;
        }

        private static NightmareSkillModeTune hbBall() {
            var t = new NightmareSkillModeTune();
            t.magiculeCost = 100.0D;
            t.damage = 50.0F;
            t.scalar = 1.0F;
            return t;
        }

        /**
         * Area and Limited Hell Flare both last 60 ticks (3 seconds). The limited mode deals more
         * damage (2500 against 750) with a smaller scalar (2.5 against 15).
         */
        private static NightmareSkillModeTune hbHellFlareArea() {
            var t = new NightmareSkillModeTune();
            t.damage = 750.0F;
            t.durationTicks = 60;
            t.scalar = 15.0F;
            return t;
        }

        private static NightmareSkillModeTune hbLimitedHellFlare() {
            var t = new NightmareSkillModeTune();
            t.damage = 2500.0F;
            t.durationTicks = 60;
            t.scalar = 2.5F;
            return t;
        }

        /**
         * Plasma's mastered damage is 2.5 times its base, 125 against 50.
         */
        private static NightmareSkillModeTune hbHellFlarePlasma() {
            var t = new NightmareSkillModeTune();
            t.damage = 50.0F;
            t.damageMastered = 125.0F;
            return t;
        }
    }

    /**
     * Per the annotations, heal costs are magicules per HP. A 10-HP shift heal costs 600
     * unmastered and 200 mastered, and a 10-HP self heal costs 800 and 400.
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
         * These cooldowns are only 5 and 3 ticks, that is 0.25 and 0.15 seconds.
         */
        @Comment("Cooldown (ticks) after pollen mode when not mastered.")
        public int pollenCooldownNormal = 5;
        @Comment("Cooldown (ticks) after pollen mode when mastered.")
        public int pollenCooldownMastered = 3;
    }
}
