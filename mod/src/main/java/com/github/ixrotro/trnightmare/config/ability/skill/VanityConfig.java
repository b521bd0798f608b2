/*
 * Holds the tunable values for the Vanity skill, its Vainglory evolution and Luzbel as one
 * ManasCore config class. Each public field is a setting, its initializer is the default, and its
 * @Comment text describes it. Callers reach the values through get(), which returns the instance
 * held by ConfigRegistry or, when that lookup gives null, one shared instance built from these
 * defaults. Top-level fields hold values shared across tiers. Nested ManasSubConfig classes group
 * the per-tier values and per-feature settings, and each is held in a field created along with the
 * config. EgoSettings is the only section that also implements methods: its overrides hand its
 * fields to the personality config base it extends.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityDesign;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

/**
 * The annotation sits on the outer class only; none of the nested section classes carry one of
 * their own.
 */
@SyncToClient
public class VanityConfig extends ManasConfig {
    /**
     * Initialization-on-demand holder. The JVM initializes Fallback, and so builds INSTANCE, only
     * the first time get() reaches it. Class initialization runs once, so every fallback read sees
     * the same object.
     */
    private static final class Fallback {
        /**
         * Built by the plain constructor, so it holds exactly the defaults written in this file,
         * with every nested section in its default state; nothing in this class writes to it
         * afterwards.
         */
        private static final VanityConfig INSTANCE = new VanityConfig();
    }

    /**
     * Slash-separated and without an extension. The nested sections declare no file name of their
     * own, so this is the only name the class supplies.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/vanity";
    }

    /**
     * Never returns null: a registered instance wins, otherwise the shared default-built one is
     * returned. Callers can therefore chain straight into fields, as in get().vanity.powerCap, but
     * on the fallback path they only ever see the defaults from this file.
     */
    public static VanityConfig get() {
        VanityConfig config = ConfigRegistry.getConfig(VanityConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Magicules spent to obtain Vanity.")
    public double epAcquirement = 250_000;

    @Comment("Bind the Ego of Vanity to the skill the moment it is learned.")
    public boolean grantEgo = true;

    @Comment("Grant Law Manipulation while Vanity or Vainglory is held (kept if the user already had it).")
    public boolean grantLawManipulation = true;

    @Comment("Grant Law Domination while Vainglory is held (kept if the user already had it).")
    public boolean grantLawDomination = true;

    // ---- learning ----

    @Comment("Each recent hit from the same source submode multiplies the Data gained by this factor (anti-farming).")
    public double diminishFactor = 0.6;

    /**
     * Whole seconds in an int, so a window shorter than one second cannot be expressed.
     */
    @Comment("Seconds before a source submode's recent-hit counter resets.")
    public int diminishWindowSeconds = 60;

    /**
     * Acts as a half-width around 100%: by the description's own example, 0.4 spans 1 − 0.4 to 1 +
     * 0.4, and 1.0 would let the low end reach zero gain.
     */
    @Comment("Random spread applied to each component's Data gain (0.4 = 60% to 140%).")
    public double componentSpread = 0.4;

    @Comment("Hits that deal less than this much damage give no Data.")
    public double minimumDamage = 0.5;

    /**
     * An int count of remembered sources, separate from the evolution counts further down, which
     * count fully learned sources.
     */
    @Comment("Most source submodes remembered at once; the least analyzed are forgotten first.")
    public int maxSources = 120;

    /**
     * Per-user count of kept creations, distinct from the per-tier equipSlots that limit how many
     * are equipped.
     */
    @Comment("Most Vanity creations a user can keep at once.")
    public int maxCreations = 64;

    @Comment("Data past 100% on a component spills into Surplus Data, up to this cap.")
    public double surplusCap = 2000;

    @Comment("Surplus Data the Ego takes to save a Vanity template.")
    public double templateSaveCost = 100;

    /**
     * Worked through the squared rule as described: at 50 instability the bonus is 0.75 × 0.5² =
     * 0.1875, about ×1.19, while at 100 it reaches the full ×1.75.
     */
    @Comment("Maximum effect multiplier bonus at 100 instability (0.75 = up to x1.75). The bonus grows with the square of instability, so mild instability barely helps.")
    public double instabilityPowerBonus = 0.75;

    /**
     * A fraction from 0 to 1, not a percent; each tier's misfireScale multiplies it, per that
     * field's description.
     */
    @Comment("Chance to misfire (fizzle, cost spent) at 100 instability.")
    public double misfireMax = 0.4;

    /**
     * Same 0 to 1 scale as misfireMax; the Vainglory output dial's risk tiers further multiply
     * backfire chance at high output.
     */
    @Comment("Chance to backfire at 100 instability.")
    public double backfireMax = 0.2;

    /**
     * A share of max health, so 0.08 costs a 20-health user 1.6 health per backfire.
     */
    @Comment("Backfire self damage as a share of max health.")
    public double backfireHealthRatio = 0.08;

    /**
     * Whole seconds, applied to both debuffs alike; there is no separate duration for each.
     */
    @Comment("Backfire Weakness and Slowness duration in seconds.")
    public int backfireDebuffSeconds = 5;

    /**
     * At 1.0 the Spellcraft cost passes through unchanged; values below 1 make creations cheaper.
     */
    @Comment("Multiplier on the Spellcraft magicule cost of creations.")
    public double castCostMultiplier = 1.0;

    /**
     * At 1.0 the Spellcraft cooldown passes through unchanged; the Swift profile's
     * swiftCooldownScale is a separate factor.
     */
    @Comment("Multiplier on the Spellcraft cooldown of creations.")
    public double castCooldownMultiplier = 1.0;

    // ---- cost profiles ----

    @Comment("Aura spent per magicule of cost by creations on the Aura cost profile.")
    public double auraCostRatio = 1.0;

    /**
     * A fraction of max health tied to power 3, so it moves with tier and cost modifiers;
     * bloodHealthCap and bloodReserveHealth bound what one cast can actually take.
     */
    @Comment("Share of max health a power 3 Blood cost creation spends per cast; scales with power tier and with everything that raises the cast's cost (output, signature, design).")
    public double bloodHealthCost = 0.08;

    /**
     * A fraction of max health: at 0.5 no single Blood cast takes more than half, however high its
     * scaled cost rises.
     */
    @Comment("Most max health a single Blood cost cast may take.")
    public double bloodHealthCap = 0.5;

    /**
     * Below 1, so the Light profile still weakens creations once mastered, just less than before
     * mastery.
     */
    @Comment("Power multiplier the Light cost profile keeps once the skill is mastered (Spellcraft's mastered Efficient drops its penalty entirely).")
    public double lightMasteredPower = 0.92;

    /**
     * 0.6 leaves 60% of the cooldown, so a 10 second cooldown becomes 6 seconds.
     */
    @Comment("Cooldown multiplier on creations using the Swift cost profile.")
    public double swiftCooldownScale = 0.6;

    /**
     * The power side of the Blood profile; the health it spends comes from bloodHealthCost.
     */
    @Comment("Power multiplier on Blood cost creations.")
    public double bloodPowerBonus = 1.3;

    /**
     * An absolute health amount, not a share like the other Blood values, so it does not scale
     * with max health.
     */
    @Comment("Health a Blood cost cast must leave behind; casts that would drop below this are refused.")
    public double bloodReserveHealth = 4;

    /**
     * An int, added on top of any other instability sources such as designer overspend or
     * signatures.
     */
    @Comment("Instability added by the Chaos element.")
    public int chaosInstability = 20;

    /**
     * When on, Chaos only reaches elements the user has unlocked; the seven base elements are the
     * fallback set.
     */
    @Comment("Chaos rolls from the elements the user has unlocked; when off, or when none are unlocked, it rolls from the seven base elements.")
    public boolean chaosFromUnlocked = true;

    // ---- Data Mining ----

    @Comment("Distinct components fully unlocked (100% Data) needed before Data Mining works.")
    public int miningComponentThreshold = 10;

    /**
     * A flat magicule amount paid per injection, regardless of tier.
     */
    @Comment("Magicules spent to inject the Ego.")
    public double miningMagiculeCost = 2000;

    /**
     * Vanity's duration; VaingloryTier declares its own miningDurationSeconds and
     * miningCooldownSeconds, and those are independent fields that a change here does not touch.
     */
    @Comment("Seconds an Ego injection lasts.")
    public int miningDurationSeconds = 20;

    /**
     * Applies only after a normal end; pushbackCooldownSeconds below replaces it when the Ego is
     * pushed back.
     */
    @Comment("Data Mining cooldown in seconds after an injection ends normally.")
    public int miningCooldownSeconds = 60;

    /**
     * Ten times the normal cooldown by default (600 against 60 seconds), on top of the spiritual
     * damage taken.
     */
    @Comment("Data Mining cooldown in seconds after the Ego is pushed back.")
    public int pushbackCooldownSeconds = 600;

    /**
     * A flat amount of spiritual damage, not a share of health.
     */
    @Comment("Spiritual damage the user takes when the Ego is pushed back.")
    public double pushbackSpiritualDamage = 20;

    /**
     * List.of gives an unmodifiable list, so this default has to be replaced as a whole rather
     * than added to. Entries are namespaced ids.
     */
    @Comment("Skills that push the Ego back on contact (Anti-Skill and the like).")
    public List<String> pushbackSkills = List.of("tensura:anti_skill");

    /**
     * Holds the same id as pushbackSkills, but here it is matched as an effect id rather than a
     * skill id.
     */
    @Comment("Effects that push the Ego back on contact.")
    public List<String> pushbackEffects = List.of("tensura:anti_skill");

    // ---- hit-to-ingredient table ----

    @Comment("Damage type id = element id. Used when a hit carries no Tensura element.")
    public List<String> damageTypeElements = List.of(
            "minecraft:in_fire=flame",
            "minecraft:on_fire=flame",
            "minecraft:lava=heat",
            "minecraft:hot_floor=heat",
            "minecraft:lightning_bolt=lightning",
            "minecraft:freeze=ice",
            "minecraft:drown=water",
            "minecraft:wither=curse",
            "minecraft:magic=space",
            "minecraft:sonic_boom=sound");

    /**
     * The key is a namespaced skill id, then '#' and a submode number. After '=' come
     * comma-separated name:value parts; the skill id itself also contains ':', but only on the key
     * side of '='.
     */
    @Comment("Explicit components for a skill submode: skill_id#mode=form:x,element:y,effect:z,power:n,cost:c (any part may be left out).")
    public List<String> skillComponentOverrides = List.of(
            "tensura:great_sage#0=form:aura,element:light,effect:haste,power:3,cost:light",
            "tensura:predator#0=form:strike,element:darkness,effect:siphon,power:3,cost:standard");

    /**
     * Bare element id with no namespace, written like the right-hand sides of damageTypeElements.
     */
    @Comment("Element given to physical hits.")
    public String physicalElement = "aura";

    /**
     * Same element the magic damage type maps to in damageTypeElements by default.
     */
    @Comment("Element used when nothing else can be inferred.")
    public String fallbackElement = "space";

    @Comment("Damage a hit needs for power tiers 2, 3, 4 and 5.")
    public double powerTier2 = 10, powerTier3 = 30, powerTier4 = 80, powerTier5 = 200;

    /**
     * Works with heavyCostAbove: by default a source cost from 150 through 5000 is neither Light
     * nor Heavy.
     */
    @Comment("Source magicule cost below this is a Light profile.")
    public double lightCostBelow = 150;

    @Comment("Source magicule cost above this is a Heavy profile.")
    public double heavyCostAbove = 5000;

    /**
     * Whole seconds. Per the descriptions this bound is inclusive, while the Light cost bound is
     * strict.
     */
    @Comment("Source cooldown (seconds) at or below this, on a non-heavy cost, is a Swift profile.")
    public int swiftCooldownBelow = 2;

    /**
     * Namespaced skill ids in an unmodifiable List.of; replace the whole list to change it.
     */
    @Comment("Skills whose submodes teach the Aura cost profile (sources that pay mostly Aura also teach it).")
    public List<String> auraCostSkills = List.of("tensura:martial_master", "tensura:murderer");

    /**
     * Namespaced skill ids from this mod, in an unmodifiable List.of.
     */
    @Comment("Skills whose submodes teach the Blood cost profile.")
    public List<String> bloodCostSkills = List.of("trnightmare:cultist", "trnightmare:witches_envy",
            "trnightmare:shedding_blood_blessing");

    // ---- evolution & sections ----

    @Comment("Source submodes with every component at 100% needed for Vanity to evolve into Vainglory.")
    public int evolutionSources = 15;

    /**
     * The switch for the Vanity to Vainglory step; evolutionSources above sets its count.
     */
    @Comment("Allow Vanity to evolve into Vainglory on its own once the requirements are met.")
    public boolean enableEvolution = true;

    /**
     * The Luzbel step's own requirements are in LuzbelSettings, whose evolutionSources is separate
     * from the top-level one.
     */
    @Comment("Allow Vainglory to evolve into Luzbel, Lord of Vainglory once its requirements are met (see the luzbel section).")
    public boolean enableLuzbelEvolution = true;

    /**
     * Namespaced skill id string; it must name the Luzbel skill's registered id.
     */
    @Comment("Skill id of Luzbel, Lord of Vainglory.")
    public String luzbelSkillId = "trnightmare:luzbel";

    /**
     * Vanity's tier values. VaingloryTier repeats the same field names but is an unrelated class,
     * not a subclass, so a new tier setting has to be added to both.
     */
    public Tier vanity = new Tier();

    /**
     * Vainglory's tier values, plus the modification, custom skill and output dial settings that
     * only Vainglory has.
     */
    public VaingloryTier vainglory = new VaingloryTier();

    /**
     * Like every section field here, created with the config, so sections are never null on a
     * fresh instance, including the fallback.
     */
    public DesignerSettings designer = new DesignerSettings();

    public FormSettings forms = new FormSettings();

    public SignatureSettings signatures = new SignatureSettings();

    public PassiveSettings passives = new PassiveSettings();

    public SiphonSettings siphon = new SiphonSettings();

    public LuzbelSettings luzbel = new LuzbelSettings();

    public EgoSettings ego = new EgoSettings();

    /**
     * Sets the free tuning budget of the form designer and how overspending it is charged.
     */
    public static class DesignerSettings extends ManasSubConfig {
        @Comment("Free tuning steps a creation's form design gets: base + this many per power tier.")
        public int budgetBase = 2;

        public int budgetPerPower = 1;

        /**
         * Added to the budget while Vainglory is held, on top of the base and per-tier steps.
         */
        @Comment("Extra free tuning steps while holding Vainglory.")
        public int vaingloryBudget = 2;

        /**
         * An int charged per step past the free budget; hardCapMultiplier rejects designs that
         * overspend too far.
         */
        @Comment("Instability added for every tuning step spent past the free budget.")
        public int overBudgetInstability = 6;

        /**
         * A double multiple of the free budget, so the limit need not be a whole number of steps.
         */
        @Comment("Designs spending more than this multiple of the free budget are rejected.")
        public double hardCapMultiplier = 2.5;

        @Comment("Designer parameters: id=min,max,costPerStep,instabilityPerStep,safeSteps[,required form components separated by |]. Steps past safeSteps add instability; positive cost steps spend budget.")
        public List<String> parameters = VanityDesign.defaultLines();
    }

    /**
     * Settings for the Siphon effect: magicule drain, skill theft, spell copying and EP gain from
     * kills.
     */
    public static class SiphonSettings extends ManasSubConfig {
        @Comment("Magicules drained per point of damage dealt (Vanity / Vainglory).")
        public double drainPerDamage = 2, drainPerDamageVainglory = 4;

        /**
         * A per-hit magicule ceiling, applied to both tiers, whichever drain rate is used.
         */
        @Comment("Most magicules a single hit can drain.")
        public double maxDrainPerHit = 2500;

        /**
         * Each declaration pairs the Vanity value with the Vainglory value in one statement,
         * sharing one annotation.
         */
        @Comment("Chance a living target loses one skill it holds and the user lacks (Vanity / Vainglory).")
        public double stealChance = 0.08, stealChanceVainglory = 0.15;

        /**
         * 20 ticks is one second at Minecraft's 20 ticks per second.
         */
        @Comment("Ticks before the same target can be rolled for a skill again, so rapid multi-hit forms don't roll every tick.")
        public int stealCooldownTicks = 20;

        /**
         * Rolled separately for each copiable spell, so one kill can yield several spells.
         */
        @Comment("Chance each copiable spell is taken when a target is slain.")
        public double magicCopyChance = 0.5;

        /**
         * A share from 0 to 1 of the slain target's EP, added once per creature type.
         */
        @Comment("Share of a slain target's EP turned into the user's max magicules, once per creature type (Vanity / Vainglory).")
        public double epSteal = 0.3, epStealVainglory = 0.5;

        /**
         * Applies to Vainglory only; Vanity has no matching field.
         */
        @Comment("Chance Vainglory devours one unique skill from a target it slays (0 disables).")
        public double vaingloryUniqueChance = 0.15;
    }

    /**
     * Settings for Absolute Guard: its magicule cost, the EP ratio that bypasses it, and the
     * skills that teach it.
     */
    public static class PassiveSettings extends ManasSubConfig {
        @Comment("Absolute Guard: magicules spent per point of damage blocked (Vanity / Vainglory).")
        public double absoluteGuardCost = 25, absoluteGuardCostVainglory = 15;

        @Comment("Absolute Guard: attackers with at least this share of the user's EP pass straight through (Vanity / Vainglory).")
        public double absoluteGuardEpRatio = 0.75, absoluteGuardEpRatioVainglory = 1.0;

        /**
         * With the described formula and the default 2.0, an attacker with EP equal to the user's
         * gives 1 + 2 × 1 = 3, so Vanity's 25 per point becomes 75.
         */
        @Comment("Absolute Guard: the cost per point of damage is multiplied by 1 + this x (attacker EP / user EP), so stronger attackers drain far more.")
        public double absoluteGuardEpStrain = 2.0;

        /**
         * Namespaced skill ids in an unmodifiable List.of.
         */
        @Comment("Skills whose user teaches Absolute Guard when observed, struck by or mined.")
        public List<String> absoluteGuardSources = List.of(
                "tensura:infinity_prison", "trnightmare:uriel_lord_of_oath", "trnightmare:uriel_lord_of_vow");
    }

    /**
     * Settings for signature creations: cost, power and instability, charging, and per-signature
     * shapes.
     */
    public static class SignatureSettings extends ManasSubConfig {
        @Comment("Multiplier on the magicule cost of signature creations, on top of everything else.")
        public double costMultiplier = 2.5;

        @Comment("Instability added to every signature creation.")
        public int instabilityBonus = 15;

        @Comment("Multiplier on the power of signature creations.")
        public double powerScale = 1.5;

        /**
         * 20 ticks per level means one charge level per second of holding.
         */
        @Comment("Ticks held per charge level gained.")
        public int chargeTicksPerLevel = 20;

        @Comment("Extra charge levels Vainglory may hold (the base cap is the creation's power tier).")
        public int vaingloryChargeBonus = 2;

        /**
         * An overall ceiling on charge levels: the power-tier cap plus the Vainglory bonus cannot
         * raise a signature past it.
         */
        @Comment("Highest charge level any signature reaches.")
        public int maxChargeLevels = 8;

        /**
         * Worked as described: with a cap of 3, level 1 deals 0.35, level 2 deals 0.675 and level
         * 3 deals 1.0 of the full power.
         */
        @Comment("Share of the full power dealt at charge level 1; it rises evenly to the full power at the cap.")
        public double chargePowerFloor = 0.35;

        /**
         * A share of the cast cost charged again for each level gained.
         */
        @Comment("Share of the cast cost drained for every charge level gained while held.")
        public double chargeDrainRatio = 0.15;

        /**
         * 100 ticks is five seconds at full charge before release is forced.
         */
        @Comment("Ticks a fully charged signature may be held before it fires on its own.")
        public int overholdTicks = 100;

        /**
         * Lets signatures be learned from magic even on Vanity's tier, whose learnsFromMagic is
         * false.
         */
        @Comment("Signatures are learned from their source magic even when the tier does not learn from magic.")
        public boolean ignoreMagicGate = true;

        @Comment("Gravity Collapse: share of the source magic's radius per charge level, and its range and speed.")
        public double gravityRadiusScale = 0.5;
        public double gravityRangeScale = 0.75;
        public double gravitySpeedScale = 1.0;

        @Comment("Death Streak: share of the source magic's ray reach and ray width.")
        public double streakRangeScale = 0.6;
        public double streakWidthScale = 1.0;

        @Comment("Devour: mist reach in blocks at charge level 1, and the reach added per charge level (before the Range tuning).")
        public double devourBaseRange = 6;
        /**
         * Blocks added per level: at level 3 the base reach of 6 grows to 6 + 2 × 2 = 10 before
         * Range tuning.
         */
        public double devourRangePerLevel = 2;

        @Comment("Devour: ticks between mist bites on the same target while held, and the share of the creation's power each bite deals.")
        public int devourBiteTicks = 10;
        public double devourBitePower = 0.2;

        /**
         * A half-angle, so 40 gives an 80 degree wide cone.
         */
        @Comment("Devour: half-angle in degrees of the cone that snaps shut on release.")
        public double devourSnapAngle = 40;
    }

    /**
     * Settings for each creation form. Lengths are in blocks, and durations in ticks or seconds as
     * each field name says.
     */
    public static class FormSettings extends ManasSubConfig {
        @Comment("Dash: share of the beam range the caster sweeps, and seconds of fall immunity after landing.")
        public double dashRangeScale = 0.5;

        /**
         * Seconds held as a double, unlike the int second fields elsewhere, so fractions are
         * allowed.
         */
        public double dashFallSeconds = 3;

        @Comment("Dash: half-width of the hit lane in blocks, added to the creation's width.")
        public double dashLaneWidth = 0.8;

        @Comment("Starfall: base bolts per cast (the Count tuning adds or removes), warning ticks before the first bolt and ticks between bolts.")
        public int rainBaseBolts = 4;

        /**
         * Ticks, as is rainStaggerTicks below; at 20 ticks per second the default warning is one
         * second.
         */
        public int rainWarnTicks = 20;

        public int rainStaggerTicks = 3;

        @Comment("Starfall: total power shared between the bolts, cap on one bolt's share, and each bolt's blast radius as a share of the area radius.")
        public double rainTotalPower = 2.0;

        /**
         * Worked as described: four bolts share the total of 2.0 at 0.5 each, under the cap; with
         * two bolts each share of 1.0 is limited to 0.8.
         */
        public double rainMaxBoltPower = 0.8;

        public double rainBoltRadius = 0.4;

        @Comment("Breath: reach in blocks, cone half-angle in degrees, ticks between damage pulses and longest hold in ticks.")
        public double coneRange = 9;

        /**
         * A half-angle: 30 gives a 60 degree breath cone.
         */
        public double coneHalfAngle = 30;

        /**
         * Every 5 ticks means four pulses per second; coneMaxTicks of 80 allows at most sixteen
         * pulses.
         */
        public int conePulseTicks = 5;

        public int coneMaxTicks = 80;

        @Comment("Breath: power of each pulse and share of the cast cost drained per pulse while held.")
        public double conePulsePower = 0.35;

        /**
         * A share of the cast cost charged with each pulse, so a full sixteen-pulse hold takes 16
         * × 0.12 = 1.92 times the cost.
         */
        public double coneDrainRatio = 0.12;

        @Comment("Eruption: warning ticks before the strike, most enemies struck, and the pillar radius in blocks.")
        public int eruptionDelayTicks = 10;

        /**
         * An int count that caps how many enemies the strike reaches.
         */
        public int eruptionMaxTargets = 8;

        /**
         * Blocks, for the visible pillar of each strike.
         */
        public double eruptionPillarRadius = 1.2;

        /**
         * Two caps in one declaration: Vanity's first, then Vainglory's, doubled by default.
         */
        @Comment("Domain: radius cap for Vanity and for Vainglory.")
        public double domainRadiusCap = 6, domainRadiusCapVainglory = 12;

        @Comment("Imbue: base charges (the Charges tuning adds more), seconds the charge lasts and power of each discharge.")
        public int imbueBaseCharges = 3;

        /**
         * Whole seconds that the imbued charge lasts.
         */
        public int imbueSeconds = 30;

        public double imbueHitPower = 0.6;

        /**
         * Vanity's pull first, then Vainglory's; only Vainglory ends with the implosion below.
         */
        @Comment("Vortex: pull strength per pulse for Vanity and Vainglory, and the power of Vainglory's closing implosion.")
        public double vortexPull = 0.25, vortexPullVainglory = 0.45;

        /**
         * The power of Vainglory's closing implosion.
         */
        public double vortexImplodePower = 1.5;

        @Comment("Gate Barrage: base portals (the Count tuning adds or removes), ticks before the first shot and ticks between portals.")
        public int gateBasePortals = 3;

        /**
         * Ticks; eight ticks is 0.4 seconds before the first shot.
         */
        public int gateOpenTicks = 8;

        public int gateStaggerTicks = 3;

        /**
         * Blocks; it applies only to Vainglory's surround mode.
         */
        @Comment("Gate Barrage: radius of the ring of portals around the target in Vainglory's surround mode.")
        public double gateSurroundRadius = 4.0;

        @Comment("Orbit: base blades (the Count tuning adds or removes), seconds they circle (the Duration tuning scales) and orbit radius in blocks.")
        public int orbitBaseBlades = 3;

        /**
         * Seconds as a double before Duration tuning scales it.
         */
        public double orbitSeconds = 6;

        public double orbitRadius = 2.2;

        @Comment("Orbit: degrees each blade travels per tick, reach of one blade in blocks, power of each cut and ticks before the same blade can cut the same enemy again.")
        public double orbitDegreesPerTick = 14;

        public double orbitBladeReach = 0.8;

        public double orbitHitPower = 0.35;

        /**
         * Ticks before the same blade may cut the same enemy again, so one blade cannot hit a
         * target every tick.
         */
        public int orbitHitCooldownTicks = 10;

        @Comment("Wall: seconds it stands (the Duration tuning scales), half its width and its height in blocks, before the Size tuning.")
        public double wallSeconds = 8;

        /**
         * A half-width, so the default wall spans 6 blocks before Size tuning.
         */
        public double wallHalfWidth = 3;

        public double wallHeight = 3.5;

        @Comment("Wall: power of a contact hit with an offensive creation and ticks between contact hits on the same enemy.")
        public double wallContactPower = 0.4;

        /**
         * Ticks between contact hits on the same enemy, so standing in the wall does not deal
         * damage every tick.
         */
        public int wallContactCooldownTicks = 10;

        @Comment("Counter: longest window in ticks (the Duration tuning scales), ticks between upkeep drains and share of the cast cost each drain takes.")
        public int counterMaxTicks = 40;

        /**
         * With the 40 tick window, draining every 10 ticks gives at most four drains, each taking
         * counterDrainRatio of the cast cost.
         */
        public int counterDrainTicks = 10;

        public double counterDrainRatio = 0.1;

        /**
         * Vanity's share first, then Vainglory's; 0.5 halves a melee hit and 0.8 leaves only a
         * fifth of it.
         */
        @Comment("Counter: share of a melee hit taken off for Vanity and Vainglory.")
        public double counterReduction = 0.5, counterReductionVainglory = 0.8;

        @Comment("Counter: power of the spell fired back at a melee attacker, ticks before the same attacker is answered again, and the multiplier on reflected spells and projectiles.")
        public double counterPower = 1.0;

        /**
         * Ticks before the same attacker is answered again.
         */
        public int counterRetaliateTicks = 10;

        /**
         * At 1.0, reflected spells and projectiles keep their strength.
         */
        public double counterReflectMultiplier = 1.0;

        @Comment("Counter: radius in blocks around the caster in which incoming projectiles are turned back.")
        public double counterDeflectRadius = 2.5;

        @Comment("Decoy: seconds it lasts (the Duration tuning scales), share of the user's EP it carries, and radius in blocks in which hostile mobs are drawn to it.")
        public double decoySeconds = 8;

        /**
         * A share of the user's EP, so 0.05 is one twentieth.
         */
        public double decoyEpShare = 0.05;

        public double decoyAggroRadius = 14;

        @Comment("Decoy: power of the burst it releases and that burst's radius as a multiple of the creation's radius.")
        public double decoyBurstPower = 1.2;

        /**
         * A multiple of the creation's radius, so 1.25 makes the burst a quarter wider.
         */
        public double decoyBurstScale = 1.25;

        /**
         * Vainglory only. Radius is in blocks, the gap is in ticks, and power is a per-strike
         * multiplier.
         */
        @Comment("Blitz (Vainglory only): base strikes (the Count tuning adds or removes), search radius in blocks, ticks between strikes and power of each strike.")
        public int blitzBaseStrikes = 4;

        public double blitzRadius = 10;

        public int blitzGapTicks = 3;

        public double blitzHitPower = 0.6;

        /**
         * Off by default, so the user ends the chain beside the last target.
         */
        @Comment("Blitz: return to where the chain started when it ends; when off, the user stays beside the last target.")
        public boolean blitzReturn = false;
    }

    /**
     * Vanity's tier values. Fields ending in Mastered are the values used once the skill is
     * mastered.
     */
    public static class Tier extends ManasSubConfig {
        @Comment("Learner mastery and learning point bonus (normal / mastered).")
        public double learnerBonus = 3.0, learnerBonusMastered = 5.0;

        @Comment("Analytical Appraisal level (normal / mastered).")
        public int appraisalLevel = 1, appraisalLevelMastered = 2;

        @Comment("Analytical Appraisal range in blocks (normal / mastered).")
        public int appraisalRange = 5, appraisalRangeMastered = 10;

        @Comment("Targets with more than this multiple of the user's EP only show base stats (normal / mastered).")
        public double appraisalEpRatio = 2.0, appraisalEpRatioMastered = 4.0;

        /**
         * Vanity gets 2 slots, or 3 when mastered; Vainglory's defaults are 3 and 4.
         */
        @Comment("Equipped creation slots (normal / mastered).")
        public int equipSlots = 2, equipSlotsMastered = 3;

        @Comment("Saved Ego templates.")
        public int templates = 2;

        /**
         * An int ceiling on a creation's power tier: 3, or 4 when mastered, against Vainglory's 5
         * in both states.
         */
        @Comment("Highest power tier a creation may use (normal / mastered).")
        public int powerCap = 3, powerCapMastered = 4;

        /**
         * Percent points, so 8 takes about thirteen hits to reach 100% before spread and
         * diminishing returns.
         */
        @Comment("Data (percent) gained per component from one hit (normal / mastered).")
        public double hitData = 8.0, hitDataMastered = 12.0;

        @Comment("Learner also gains Data from spells (magic).")
        public boolean learnsFromMagic = false;

        @Comment("Data (percent) copied per component each second of Data Mining (normal / mastered).")
        public double miningRate = 6.0, miningRateMastered = 8.0;

        /**
         * Both values default to 6, so mastery does not change Vanity's mining range unless
         * configured.
         */
        @Comment("Data Mining range in blocks (normal / mastered).")
        public double miningRange = 6, miningRangeMastered = 6;

        /**
         * True here and false for Vainglory, so only Vanity must be mastered to use Data Mining.
         */
        @Comment("Data Mining needs the skill mastered.")
        public boolean miningRequiresMastery = true;

        /**
         * Pushback happens above three times the user's EP; Vainglory's default is six times.
         */
        @Comment("The Ego is pushed back when the target's EP exceeds this multiple of the user's.")
        public double pushbackEpRatio = 3.0;

        @Comment("Multiplier on the power of creations.")
        public double powerScale = 1.0;

        @Comment("Multiplier on misfire and backfire chances.")
        public double misfireScale = 1.0;
    }

    /**
     * Luzbel's settings: its cost, evolution requirements and its named powers. Its epAcquirement
     * is a separate field from the top-level one.
     */
    public static class LuzbelSettings extends ManasSubConfig {
        @Comment("Magicules spent to obtain Luzbel.")
        public double epAcquirement = 400_000;

        // ---- evolution from Vainglory ----

        @Comment("Evolution: fully learned source submodes needed.")
        public int evolutionSources = 30;

        /**
         * One of three evolution gates, each a boolean that can be turned off on its own.
         */
        @Comment("Evolution: a finished custom skill must be held.")
        public boolean evolutionNeedsCustomSkill = true;

        @Comment("Evolution: the user must first slay a foe of at least their own EP with a creation built from that foe's own skill.")
        public boolean evolutionNeedsUsurpation = true;

        @Comment("Evolution: the user must be a True Demon Lord or True Hero.")
        public boolean evolutionNeedsAwakening = true;

        // ---- The Copy Surpasses ----

        @Comment("The Copy Surpasses: components a creation must share with a source (of 5) for it to count as built from that source.")
        public int surpassMatch = 3;

        /**
         * A multiplier above 1, applied only against the owner of a source the creation matched.
         */
        @Comment("The Copy Surpasses: power multiplier against the owner of a source the creation was built from (such hits also ignore resistances).")
        public double surpassPower = 1.5;

        // ---- The Fallen Radiance ----

        @Comment("Fallen Radiance: instability at which casts turn Radiant, and the power and size multipliers they gain.")
        public int radiantInstability = 80;

        public double radiantPower = 1.25;

        public double radiantSize = 1.25;

        // ---- The Mirror Throne ----

        @Comment("Magicule cost of raising the Mirror Throne, of opening the Light-Bringer's World and of calling forth the Ego Incarnate.")
        public double mirrorCost = 5_000;

        public double worldCost = 150_000;

        public double incarnateCost = 30_000;

        @Comment("Mirror Throne: seconds the throne stays raised once pressed, and its cooldown in seconds.")
        public int mirrorWindowSeconds = 8;

        /**
         * 120 seconds of cooldown against an 8 second raised window.
         */
        public int mirrorCooldownSeconds = 120;

        @Comment("Mirror Throne: power multiplier on the copy thrown back at the attacker.")
        public double mirrorPower = 1.5;

        // ---- Corruption and anti-theft ----

        @Comment("Corruption: chance a skill used by someone Luzbel has injected misfires, and the chance a misfire also backfires on them.")
        public double corruptMisfire = 0.3;

        /**
         * Applies only after a misfire, so with the defaults a corrupted use backfires 0.3 × 0.35
         * = 10.5% of the time.
         */
        public double corruptBackfire = 0.35;

        @Comment("Corruption: share of the victim's max health a corrupted backfire deals, and seconds the misfired mode is locked.")
        public double corruptBackfireHealth = 0.06;

        /**
         * Whole seconds that the misfired mode stays locked.
         */
        public int corruptLockSeconds = 2;

        @Comment("Anti-theft: spiritual damage dealt to anyone who tries to steal or copy Luzbel's skills.")
        public double thiefSpiritualDamage = 200;

        // ---- Light-Bringer's World ----

        @Comment("Light-Bringer's World: radius in blocks pulled in, seconds it lasts and cooldown in seconds.")
        public double worldRadius = 24;

        public int worldDurationSeconds = 30;

        /**
         * 900 seconds is fifteen minutes.
         */
        public int worldCooldownSeconds = 900;

        /**
         * A multiple of the strongest equipped creation's power, not a flat damage value.
         */
        @Comment("Light-Bringer's World: damage of the falling-star collapse on everything still inside when it ends, as a multiple of the user's strongest equipped creation's power.")
        public double worldCollapsePower = 3.0;

        // ---- Ego Incarnate ----

        @Comment("Ego Incarnate: seconds the doppelganger stays, cooldown in seconds, ticks between its casts, power multiplier on its casts and the range in blocks it looks for targets.")
        public int incarnateDurationSeconds = 60;

        /**
         * 300 seconds, five times the 60 second stay.
         */
        public int incarnateCooldownSeconds = 300;

        /**
         * 60 ticks is three seconds between casts.
         */
        public int incarnateCastTicks = 60;

        /**
         * Below 1, so the doppelganger casts at 60% power.
         */
        public double incarnatePowerScale = 0.6;

        public double incarnateRange = 24;
    }

    /**
     * Supplies the personality settings for the Ego of Vanity. Each field is read through one of
     * the overriding accessors below, which the base type exposes.
     */
    public static class EgoSettings extends NightmarePersonalityConfig.DefaultEgo {
        @Comment("Can the Ego of Vanity be bound")
        public boolean enablePersonality = true;
        @Comment("Can this Ego possess the user")
        public boolean enablePossession = false;
        @Comment("Can this Ego act on its own")
        public boolean enableIndependence = false;
        /**
         * The default thresholds rise 50, 125, 225, 500 from first to final.
         */
        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500;
        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225;
        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125;
        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50;
        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500;
        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500;
        /**
         * An int multiplier, so gain rates can only be whole multiples of normal.
         */
        @Comment("The rate animosity is gained compared to normal")
        public int animosityGain = 2;
        @Comment("The rate admiration is gained compared to normal")
        public int admirationGain = 1;
        @Comment("Unused: the Ego of Vanity is always bound on learning")
        public float egoChance = 1.0f;

        /**
         * Each accessor returns the field of the same meaning, so the values above become visible
         * through the base type's methods.
         */
        @Override public boolean enablePersonality() { return enablePersonality; }
        @Override public boolean enablePossession() { return enablePossession; }
        /**
         * The base method is named Independence; it reads the enableIndependence field.
         */
        @Override public boolean Independence() { return enableIndependence; }
        @Override public int finalThreshold() { return finalThreshold; }
        /**
         * Declared in a different order than the fields; each override still returns the field of
         * its own name.
         */
        @Override public int secondThreshold() { return secondThreshold; }
        @Override public int thirdThreshold() { return thirdThreshold; }
        @Override public int firstThreshold() { return firstThreshold; }
        @Override public int maxAnimosity() { return maxAnimosity; }
        @Override public int maxAdmiration() { return maxAdmiration; }
        @Override public int admirationGain() { return admirationGain; }
        @Override public int animosityGain() { return animosityGain; }
        @Override public float egoChance() { return egoChance; }
    }

    /**
     * Vainglory's tier values, with the same names as Tier plus the modification, custom skill and
     * output dial settings.
     */
    public static class VaingloryTier extends ManasSubConfig {
        @Comment("Learner mastery and learning point bonus (normal / mastered).")
        public double learnerBonus = 5.0, learnerBonusMastered = 6.0;

        @Comment("Analytical Appraisal level (normal / mastered).")
        public int appraisalLevel = 4, appraisalLevelMastered = 6;

        @Comment("Analytical Appraisal range in blocks (normal / mastered).")
        public int appraisalRange = 10, appraisalRangeMastered = 20;

        @Comment("Targets with more than this multiple of the user's EP only show base stats (normal / mastered).")
        public double appraisalEpRatio = 4.0, appraisalEpRatioMastered = 6.0;

        @Comment("Equipped creation slots (normal / mastered).")
        public int equipSlots = 3, equipSlotsMastered = 4;

        @Comment("Saved Ego templates.")
        public int templates = 4;

        @Comment("Highest power tier a creation may use (normal / mastered).")
        public int powerCap = 5, powerCapMastered = 5;

        @Comment("Data (percent) gained per component from one hit (normal / mastered).")
        public double hitData = 14.0, hitDataMastered = 18.0;

        @Comment("Learner also gains Data from spells (magic).")
        public boolean learnsFromMagic = true;

        @Comment("Data (percent) copied per component each second of Data Mining (normal / mastered).")
        public double miningRate = 10.0, miningRateMastered = 14.0;

        @Comment("Data Mining range in blocks (normal / mastered).")
        public double miningRange = 15, miningRangeMastered = 30;

        @Comment("Data Mining needs the skill mastered.")
        public boolean miningRequiresMastery = false;

        @Comment("The Ego is pushed back when the target's EP exceeds this multiple of the user's.")
        public double pushbackEpRatio = 6.0;

        @Comment("Multiplier on the power of creations.")
        public double powerScale = 1.35;

        @Comment("Multiplier on misfire and backfire chances.")
        public double misfireScale = 0.6;

        /**
         * 24000 ticks is twenty minutes at 20 ticks per second.
         */
        @Comment("Ticks a submode modification takes before Mastery Speed (24000 = one Minecraft day).")
        public int modifySubmodeTicks = 24000;

        /**
         * Half of modifySubmodeTicks, so by default mastery alone halves a modification.
         */
        @Comment("Ticks a mastered Vainglory takes off every modification (12000 = ten real minutes).")
        public int masteredReductionTicks = 12_000;

        /**
         * Percent per point, so 50 points cut 50%; maxMasterySpeedReduction stops the total at
         * 90%.
         */
        @Comment("Each point of Mastery Speed cuts modification time by this percent.")
        public double masterySpeedPercent = 1.0;

        @Comment("Largest share of modification time Mastery Speed can remove.")
        public double maxMasterySpeedReduction = 0.9;

        /**
         * 1200 ticks is one minute, the floor after every reduction.
         */
        @Comment("Shortest a modification can take, in ticks.")
        public int minimumModifyTicks = 1200;

        /**
         * An int count of waiting jobs.
         */
        @Comment("Jobs that can wait in the modification queue.")
        public int queueSize = 4;

        @Comment("Most modes the custom skill may bundle.")
        public int customSkillMaxModes = 6;

        @Comment("Custom spells Vainglory may author.")
        public int customSpells = 2;

        @Comment("Power multiplier on custom spells.")
        public double spellPowerScale = 1.3;

        @Comment("Chant multiplier on custom spells.")
        public double spellChantScale = 1.0;

        @Comment("Power multiplier on modified submodes.")
        public double modificationPowerScale = 1.2;

        /**
         * Vainglory's own value, separate from the top-level miningDurationSeconds of 20.
         */
        @Comment("Seconds an Ego injection lasts for Vainglory.")
        public int miningDurationSeconds = 30;

        /**
         * Vainglory's own value, shorter than the top-level 60 seconds.
         */
        @Comment("Data Mining cooldown in seconds for Vainglory after an injection ends normally.")
        public int miningCooldownSeconds = 40;

        // ---- the output dial ----

        @Comment("Output dial: percent each designer step or scroll notch moves the output (the dial runs from 50% to 200%).")
        public int outputStepPercent = 10;

        /**
         * Worked along the straight line: at 150% output, power is 1 + (3.5 − 1) × 0.5 = 2.25.
         */
        @Comment("Output dial: power multiplier at 200% output; between 100% and 200% it rises in a straight line from x1 (below 100% power follows the output percent).")
        public double outputPowerAt200 = 3.5;

        /**
         * At 200% output, cost is multiplied by 2^2.5 ≈ 5.66; at 50% it is halved.
         */
        @Comment("Output dial: above 100%, cost is multiplied by (output / 100) raised to this exponent; below 100% it falls in step with the output.")
        public double outputCostExponent = 2.5;

        /**
         * Ten-percent steps above 100%, so 150% output adds 5 × 6 = 30 instability.
         */
        @Comment("Output dial: instability added per 10% of output above 100%.")
        public int outputInstabilityPerStep = 6;

        /**
         * Three backfire multipliers in one declaration, matched in order to 120%, 175% and 200%
         * output.
         */
        @Comment("Output dial: backfire chance multiplier at or above 120%, 175% and 200% output.")
        public double outputRiskTier2 = 2.0, outputRiskTier3 = 3.0, outputRiskTier4 = 5.0;
        /**
         * A separate field from outputPowerAt200, tied to the 120% threshold.
         */
        @Comment("Power multiplier at 120% output and above.")
        public double outputPowerTier2 = 1.5;
        /**
         * A separate field, tied to the 175% threshold.
         */
        @Comment("Power multiplier at 175% output and above.")
        public double outputPowerTier3 = 2.5;
    }
}
