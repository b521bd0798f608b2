/*
 * Collects tuning for three ultimate skills and a table of mastery caps in one ManasConfig, stored
 * under the path returned by getFileName. Each skill is a nested ManasSubConfig created as a
 * public field, so a new config object gets a complete set of defaults from the field initializers
 * alone. The values are plain public fields with no logic here. Units differ between fields: some
 * cooldowns are in ticks and Lucifer's copy cooldowns are in seconds, so each field's comment sets
 * its unit.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

public class NightmareUltSkillConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_ult";
    }

    /**
     * The field shares its type's name. Inside this class a qualified name such as
     * Asmodeus.mpAcquirement resolves to the field, because Java prefers a variable over a type
     * when a name could mean either, so the type must be written as
     * NightmareUltSkillConfig.Asmodeus. Lucifer, Satanael and UltMastery follow the same pattern.
     */
    public Asmodeus Asmodeus = new Asmodeus();

    public static class Asmodeus extends ManasSubConfig {
    @Comment("The Cost for the Ultimate Skill: Asmodeus.")
    public double mpAcquirement = 1200000.0D;
    @Comment("The Cost of Re-Birth.")
    public double magiculeCostRebirth = 0.0D;
    @Comment("The Cost of Seduction.")
    public double magiculeCostSeduction = 0.0D;
    @Comment("The Cost of Embracing Drain.")
    public double magiculeCostEmbracingDrain = 0.0D;
    @Comment("The Cost of Arousal.")
    public double magiculeCostArousal = 0.0D;
        @Comment("The Cost of Death Blessing.")
        public double magiculeCostDeathBlessing = 0.0D;
        @Comment("The Cost of Memory End Requiem.")
        public double magiculeCostMemoryEndRequiem = 0.0D;
    @Comment("The Cooldown of Re-Birth.")
    public int cooldownRebirth = 0;
    @Comment("The Cooldown of Seduction.")
    public int cooldownSeduction = 40;
    @Comment("The Cooldown of Embracing Drain.")
    public int cooldownEmbracingDrain = 200;
    @Comment("The Cooldown of Arousal.")
    public int cooldownArousal = 20;
        @Comment("The Cooldown for Death Blessing.")
        public int cooldownDeathBlessing = 60;
        @Comment("The Cooldown for Memory End Requiem.")
        public int cooldownMemoryEndRequiem = 0;
    /**
     * This holds 10.0, whereas other ratios in this block, such as slfImmunityThreshold and the
     * requiem drains, are fractions below 1, so the two groups are on different scales.
     */
    @Comment("The Lifesteal Percentage of Asmodeus' Consumption.")
    public double consumptionHealPercent = 10.0D;
    @Comment("The EP Threshold to that Asmodeus is immune to Draining.")
    public double slfImmunityThreshold = 0.75D;
    @Comment("The amount of Drain Reduction that Asmodeus has..")
    public double slfReductionFactor = 0.5D;
    @Comment("The option to turn off Asmodeus' Drain Immunity.")
    public boolean slfCancelBelowThreshold = true;
    @Comment("The Percent SHP Damage per second of Asmodeus.")
    public float seductionPercentDamage = 0.01f;
    @Comment("The SHP Threshold in which the target is charmed.")
    public float seductionCharmThreshold = 0.3f;
    @Comment("The max duration to hold Asmodeus.")
    public int seductionMaxHoldTime = 200;
    @Comment("The duration of Seduction's Charm.")
    public int seductionCharmDuration = 60;
    @Comment("The range of Embrace.")
    public float embraceRange = 3.0f;
    @Comment("The duration of Embrace.")
    public int embraceDuration = 100;
    /**
     * Worked example: healing 5 HP while mastered costs 5 × 20 = 100 magicules, so the total grows
     * with the amount healed.
     */
    @Comment("Magicule cost per HP healed when Arousal is mastered.")
    public double magiculeCostArousalMastered = 20.0D;
    @Comment("Cooldown of Arousal when mastered (in ticks).")
    public int cooldownArousalMastered = 100;
        @Comment("Maximum duration Death Blessing can be held (in ticks).")
        public int deathBlessTime = 200;
        @Comment("Radius of Death Blessing's effect.")
        public float deathBlessRadius = 6.0f;
        @Comment("Range used to detect targets for Death Blessing.")
        public float deathBlessRange = 10.0f;
        /**
         * Worked example with owner EP 100,000: the three thresholds give limits of 30,000, 50,000
         * and 70,000, so a 40,000-EP target misses #1 but is under #2 and #3. The tiers nest, so
         * any target under #1 is also under #2 and #3. The drains fall as the thresholds rise
         * (0.8, 0.6, 0.4), so weaker targets lose more only if the tightest tier met is the one
         * applied.
         */
        @Comment("EP threshold #1 for Memory End Requiem (targetEP < ownerEP * threshold).")
        public double requiemThreshold1 = 0.3D;
        @Comment("Drain percent applied when threshold #1 is met.")
        public double requiemDrain1 = 0.8D;
        @Comment("EP threshold #2 for Memory End Requiem.")
        public double requiemThreshold2 = 0.5D;
        @Comment("Drain percent applied when threshold #2 is met.")
        public double requiemDrain2 = 0.6D;
        @Comment("EP threshold #3 for Memory End Requiem.")
        public double requiemThreshold3 = 0.7D;
        @Comment("Drain percent applied when threshold #3 is met.")
        public double requiemDrain3 = 0.4D;
        /**
         * The 40,000-EP target from the example above, if it lacks an Ultimate Skill, meets this
         * case, and 0.99 is higher than every tiered drain.
         */
        @Comment("Drain percent applied when target has no Ultimate Skill and is below threshold #2.")
        public double requiemNoUltimateDrain = 0.99D;
        @Comment("Cooldown of Memory End Requiem (in ticks).")
        public int requiemCooldown = 400;
    /**
     * Three fields gate the evolution: two counts and a flag.
     */
    @Comment("Number of subordinates required to evolve Lust into Asmodeus.")
    public int AsmodeusSubordinates = 25;
    @Comment("Number of animals the player must breed to evolve Lust into Asmodeus.")
    public int AsmodeusAnimalsBreed = 100;
    @Comment("Whether Asmodeus evolution is allowed. If false, Lust cannot evolve into Asmodeus.")
    public boolean enableAsmodeusEvolution = true;
    }

    public Lucifer Lucifer = new Lucifer();

    public static class Lucifer extends ManasSubConfig {
    @Comment("The Cost for the Ultimate Skill: Lucifer.")
    public double mpAcquirement = 1700000.0D;
    /**
     * The copy chances hold 20.0 and 100.0, so they are on a 0–100 scale rather than fractions
     * like Satanael's chances.
     */
    @Comment("The skill copy chance when attacked (Arroganz). Matches Tensura Pride defaults.")
    public double copyChance = 20.0d;
    @Comment("The skill copy chance when attacked with mastery.")
    public double copyChanceMastered = 100.0d;
    /**
     * Worked example: copying an ability that costs 5,000 magicules gives 5,000 × 0.0004 = 2
     * mastery and, via copyCooldown, 2 × 45 = 90 seconds of cooldown. A failed attempt on the same
     * ability gives 5,000 × 0.00004 = 0.2 mastery and 0.2 × 4.5 = 0.9 seconds. Both failure values
     * are one tenth of the success values.
     */
    @Comment("Mastery gained per magicule cost of a successfully copied ability.")
    public double copyMastery = 0.0004d;
    @Comment("Multiplier of mastery gained per magicule cost of a failed copy attempt.")
    public double copyMasteryFail = 0.00004d;
    @Comment("Cooldown in seconds per mastery gained from a successful copy.")
    public double copyCooldown = 45.0d;
    @Comment("Cooldown in seconds per mastery gained from a failed copy.")
    public double copyCooldownFail = 4.5d;
    @Comment("Cooldown ticks applied to Ocular Analysis (mode 1) after attempts. Arroganz uses copyCooldown * mastery on slot 0.")
    public double ocularAnalysisCooldown = 0.0D;
    @Comment("Number of mastered skills required for Lucifer evolution.")
    public int LuciferMastered = 100;
    @Comment("HP percentage threshold for Lucifer evolution.")
    public float LuciferHPPercentage = 0.4f;
    @Comment("Whether Lucifer evolution is allowed. If false, Pride cannot evolve into Lucifer.")
    public boolean enableLuciferEvolution = true;

        /**
         * copyRanged (projectiles, 25) and copyRange (normal copying, 5) differ by one letter;
         * swapping them would give normal copying five times its intended reach.
         */
        @Comment("This is the range of the projectile copying of Lucifer.")
        public double copyRanged = 25D;
        @Comment("This is the range of the normal copying of Lucifer.")
        public double copyRange = 5D;

    }

    public Satanael Satanael = new Satanael();

    public static class Satanael extends ManasSubConfig {
        @Comment("Magicule cost required to acquire Satanael")
        public double mpAcquirement = 500000;

        /**
         * List.of returns an unmodifiable list, so code must assign a new list to extend these
         * defaults, because calling add on it throws UnsupportedOperationException. These IDs
         * carry no namespace prefix, unlike the trnightmare: entries in the unique-skill config.
         */
        @Comment("Law Breaker: list of skill IDs Satanael ignores while Rampaging")
        public List<String> lawBreakerImmunities = List.of("infinity_prison", "uriel", "law_manipulation", "magicule_poisoning", "anti_skill");

        /**
         * The minimum and the cost are both 15, so a prevented death at exactly level 15 leaves 0
         * Rampage, and one at level 20 leaves 5.
         */
        @Comment("Stampede: minimum Rampage level required to prevent death")
        public int stampedeMinLevel = 15;

        @Comment("Stampede: Rampage levels consumed when death is prevented")
        public int stampedeCost = 15;

        @Comment("Stampede: chance of losing control and entering Berserk Takeover")
        public double stampedeTakeoverChance = 0.25;

        /**
         * 600 ticks is 30 seconds at 20 ticks per second.
         */
        @Comment("Stampede: duration of Berserk Takeover in ticks")
        public int stampedeTakeoverDuration = 600;

        @Comment("Stampede: whether Berserk Takeover allows friendly fire")
        public boolean stampedeFriendlyFire = true;

        @Comment("Anger Point: chance to gain Rampage when taking damage")
        public double angerPointChance = 0.15;

        /**
         * Anger Point stops at 10 while maxRampage allows 20 (30 when mastered), so this passive
         * alone cannot reach the Rampage cap.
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

        /**
         * 1200 and 2400 ticks are 60 and 120 seconds, so mastery doubles the Rampage duration
         * added per activation.
         */
        @Comment("Reactor: Rampage duration added per activation (base)")
        public int reactorDurationBase = 1200;

        @Comment("Reactor: Rampage duration added per activation (mastery)")
        public int reactorDurationMastery = 2400;

        @Comment("Output Control: percent changed per scroll step")
        public int outputStepPercent = 10;

        /**
         * Worked example: stepping down by 10 from 100 gives 90, which is not below 90, then 80,
         * which is, so two scroll steps switch Rampage to the Reactor effect.
         */
        @Comment("Output Control: threshold below which Rampage is replaced with Reactor effect")
        public int outputThreshold = 90;

        /**
         * These bonuses scale per Rampage level. At maxRampage 20, reactorAttack gives 20 × 15 =
         * 300 and reactorArmor gives 20 × 3 = 60; at maxRampageMastery 30 they reach 450 and 90.
         */
        @Comment("Reactor Effect: armor bonus per Rampage level")
        public double reactorArmor = 3.0;

        @Comment("Reactor Effect: attack damage bonus per Rampage level")
        public double reactorAttack = 15.0;

        @Comment("Reactor Effect: attack speed bonus per Rampage level")
        public double reactorAttackSpeed = 0.01;

        @Comment("Reactor Effect: movement speed bonus per Rampage level")
        public double reactorSpeed = 0.005;

        @Comment("Reactor Effect: swim speed bonus per Rampage level")
        public double reactorSwimSpeed = 0.005;

        @Comment("Reactor Effect: knockback resistance per Rampage level")
        public double reactorKnockbackResist = 0.05;
        @Comment("Maximum Rampage level Satanael can reach without mastery")
        public int maxRampage = 20;
        @Comment("Maximum Rampage level Satanael can reach with mastery")
        public int maxRampageMastery = 30;
        @Comment("Duration (in ticks) of Rampage when first applied by Anger Point.")
        public int angerPointDuration = 200;
        /**
         * 6000 ticks is 5 minutes.
         */
        @Comment("Cooldown (in ticks) before Stampede can trigger again.")
        public int stampedeCooldown = 6000;
        @Comment("Whether Satanael evolution is allowed. If false, Wrath cannot evolve into Satanael.")
        public boolean enableSatanaelEvolution = true;
    }

    public UltMastery UltMastery = new UltMastery();

    /**
     * Caps rise by tier: Sin and Virtue 15,000, Angelic and Demonic 20,000, Celestial 25,000,
     * Primordial 30,000, Mythic 50,000.
     */
    public static class UltMastery extends ManasSubConfig{
        @Comment("The max amount of mastery points for Sin Ultimate Skills.")
        public int masterySinUlt = 15000;
        @Comment("The max amount of mastery points for Virtue Ultimate Skills.")
        public int masteryVirtueUlt = 15000;

        @Comment("The max amount of mastery points for Angelic Ultimate Skills.")
        public int masteryAngelicUlt = 20000;
        @Comment("The max amount of mastery points for Demonic Ultimate Skills.")
        public int masteryDemonicUlt = 20000;

        @Comment("The max amount of mastery points for Celestial Ultimate Skills.")
        public int masteryCelestialUlt = 25000;
    
        @Comment("The max amount of mastery points for Primordial Ultimate Skills.")
        public int masteryPrimordialUlt = 30000;

        @Comment("The max amount of mastery points for Mythic Ultimate Skills.")
        public int masteryMythicUlt = 50000;
    }
}
