package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

/**
 * Config sections for the ultimate skills. Each public field below holds one section, created with
 * its defaults when this object is built. Every section keeps its own evolution toggle and
 * acquisition cost behind the two methods of Default.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {

    /**
     * Shared contract for every ultimate section. Callers read the evolution toggle and the
     * magicule cost through these two methods, so each section can back them with whatever fields
     * it has.
     */
    public static abstract class Default extends UltMastery {
        /**
         * Package-private, so only classes in this package can extend Default.
         */
        Default(){}
        public abstract boolean enableUltimateEvolution();
        public abstract double mpAcquirementCost();


    }

    /**
     * Field names match their types, so code reads sections as Agni, Galatine and so on, not
     * through a map.
     */
    public Agni Agni = new Agni();
    public Galatine Galatine = new Galatine();
    public Balin Balin = new Balin();
    public Abaddon Abaddon = new Abaddon();
    public Tenebrosum Tenebrosum = new Tenebrosum();
    public Nodens Nodens = new Nodens();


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



    public static class Tenebrosum extends Default {

        @Override
        public boolean enableUltimateEvolution() {
            return enableUltimateEvolution;
        }

        /**
         * Fixed in code at 35,000,000. Unlike the other sections, Tenebrosum has no config field
         * for this cost, so editing the config cannot change it.
         */
        @Override
        public double mpAcquirementCost() {
            return 35_000_000;
        }

        @Comment("Whether Tenebrosum can be obtained naturally")
        public boolean enableUltimateEvolution = true;

        /**
         * A float, unlike most costs and caps here, which are doubles.
         */
        @Comment("Soul Collection Damage Cap")
        public float soulCollectionDamageCap = 500f;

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

    }


}
