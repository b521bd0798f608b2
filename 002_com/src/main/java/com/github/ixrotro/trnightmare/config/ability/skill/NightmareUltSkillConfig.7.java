package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

/**
 * Holds one nested settings object per ultimate skill. Each is a public instance field built at
 * construction, so every section exists even before any file is read.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {
    //Mastery + Acquirement cost
    public static abstract class Default extends UltMastery {
        Default() {}

        /**
         * Each subclass answers this from its public enableUltimateEvolution field. Changing that
         * field changes the result with no other step.
         */
        public abstract boolean enableUltimateEvolution();
        /**
         * Each subclass answers this from a field named mpAcquirement, not mpAcquirementCost.
         * Renaming either side breaks the link.
         */
        public abstract double mpAcquirementCost();
    }



    /**
     * The Trebes settings, which read Snatch feats and hunt tuning. Cooldowns and most timers here
     * are in seconds, not ticks.
     */
    public NightmareUltSkillConfig.Trebes Trebes = new NightmareUltSkillConfig.Trebes();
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
}
