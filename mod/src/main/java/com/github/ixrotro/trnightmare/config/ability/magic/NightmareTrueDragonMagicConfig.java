/*
 * Holds the tunable numbers for the true-dragon magics. They are grouped into six nested blessing
 * groups, and each group holds one sub-config object per magic, with plain public fields and their
 * defaults. The outer class extends ManasConfig, names its file path through getFileName, and is
 * fetched through the static get, which asks ConfigRegistry for the instance registered for this
 * class. Readers reach a value by walking fields, for example get().Storm.RuinTempest.castCost.
 * Lightning and BlackStorm are reused by several magics, and BlackStorm takes its per-magic
 * numbers through its constructor.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

@SyncToClient
public class NightmareTrueDragonMagicConfig extends ManasConfig {
    /**
     * Gives ManasConfig the slash-separated name this config is filed under; the string carries no
     * file extension.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/true_dragon";
    }

    /**
     * Fetches the instance from ConfigRegistry, keyed by this class, on every call; nothing is
     * cached here, so callers read current fields by going through get() rather than holding a
     * copied value.
     */
    public static NightmareTrueDragonMagicConfig get() {
        return ConfigRegistry.getConfig(NightmareTrueDragonMagicConfig.class);
    }

    /**
     * Each group field below shares its name with its nested type; Java allows this because field
     * and type names are kept apart, and the field name is what callers write after get().
     */
    @Comment("The Magics of the Star Blessing.")
    public Star Star = new Star();

    @Comment("The Magics of the Storm Blessing.")
    public Storm Storm = new Storm();

    @Comment("The Magics of the Headwind Blessing.")
    public Headwind Headwind = new Headwind();

    @Comment("The Magics of the Frost Blessing.")
    public Frost Frost = new Frost();

    @Comment("The Magics of the Scorch Blessing.")
    public Scorch Scorch = new Scorch();

    @Comment("The Magics of the Earth-Star Blessing.")
    public Earthstar Earthstar = new Earthstar();

    /**
     * The Stardust magics: StardustProduction turns magicules into Stardust, which
     * InvisibleBarrier, DragoNova and DragoBuster spend as their costs.
     */
    public static class Star extends ManasSubConfig {
        public StardustProduction StardustProduction = new StardustProduction();
        public InvisibleBarrier InvisibleBarrier = new InvisibleBarrier();
        public DragoNova DragoNova = new DragoNova();
        public DragoBuster DragoBuster = new DragoBuster();
    }

    /**
     * Storm and Headwind both reuse Lightning and BlackStorm, so a change to either class's fields
     * or defaults affects every magic built from it.
     */
    public static class Storm extends ManasSubConfig {
        public Lightning DarkLightning = new Lightning();
        /**
         * Arguments in constructor order: castCost 45000, upkeepPerSecond 5000, baseRadius 24,
         * weak wind 500, weak lightning 300, strong wind 300, strong lightning 150. Here the
         * weak-target damages are the higher pair.
         */
        public BlackStorm DestructionStorm = new BlackStorm(45000, 5000, 24, 500, 300, 300, 150);
        /**
         * Same class with larger numbers; baseRadius 36 becomes 72 when mastered under the default
         * masteredRadiusMultiplier of 2, against 48 for DestructionStorm.
         */
        public BlackStorm RuinTempest = new BlackStorm(145000, 35000, 36, 750, 400, 500, 450);
    }

    public static class Headwind extends ManasSubConfig {
        public Lightning CrimsonLightning = new Lightning();
        /**
         * Passes the same seven arguments as DestructionStorm, so the two start equal but are
         * separate objects and can be edited independently.
         */
        public BlackStorm DevastatingStorm = new BlackStorm(45000, 5000, 24, 500, 300, 300, 150);
        public LifeExorcisingWind LifeExorcisingWind = new LifeExorcisingWind();
    }

    public static class Frost extends ManasSubConfig {
        public TrueDragonBlizzard TrueDragonBlizzard = new TrueDragonBlizzard();
        public TrueDragonFreezingBreath TrueDragonFreezingBreath = new TrueDragonFreezingBreath();
    }

    public static class Scorch extends ManasSubConfig {
        public BurningBreath BurningBreath = new BurningBreath();
        public BloodyLava BloodyLava = new BloodyLava();
        public BurningEmbrace BurningEmbrace = new BurningEmbrace();
        public CardinalCage CardinalCage = new CardinalCage();
    }

    public static class Earthstar extends ManasSubConfig {
        public GravityBreak GravityBreak = new GravityBreak();
        public TectonicQuake TectonicQuake = new TectonicQuake();
        public MeteorDrop MeteorDrop = new MeteorDrop();
    }

    /**
     * With the defaults, 1 Stardust per tick at 1000 magicules each costs 1000 magicules per tick,
     * and 2000 when mastered at 2 Stardust per tick.
     */
    public static class StardustProduction extends ManasSubConfig {
        @Comment("The Magicule Cost of one Stardust.")
        public double magiculePerStardust = 1000;
        @Comment("The Stardust made per tick by Stardust Production.")
        public int stardustPerTick = 1;
        @Comment("The Stardust made per tick by Stardust Production when mastered.")
        public int stardustPerTickMastered = 2;
        @Comment("Ticks Stardust Production must be held to gain a mastery point.")
        public int masteryIntervalTicks = 100;
        @Comment("The max speed multiplier of Stardust Production.")
        public int maxAmplify = 5;
        @Comment("The max speed multiplier of Stardust Production when mastered.")
        public int maxAmplifyMastered = 10;
        /**
         * A percentage, so the default 100 asks for full Satanael output before Stardust
         * Production runs unattended.
         */
        @Comment("The Satanael output needed for Stardust Production to run on its own (in percent).")
        public int reactorOutputRequired = 100;
    }

    /**
     * At 250 per ordinary hit and 500 per Ultimate Skill, a store of 1000 Stardust covers four
     * ordinary blocks or two Ultimate ones.
     */
    public static class InvisibleBarrier extends ManasSubConfig {
        @Comment("The Stardust Cost of blocking a hit with Invisible Barrier.")
        public int blockCost = 250;
        @Comment("The Stardust Cost of blocking an Ultimate Skill with Invisible Barrier.")
        public int ultimateBlockCost = 500;
        @Comment("Ticks Invisible Barrier must be held to gain a mastery point.")
        public int masteryIntervalTicks = 100;
        @Comment("The range Invisible Barrier pushes entities away from (in blocks).")
        public double contactMargin = 0.6;
        @Comment("The push strength of Invisible Barrier.")
        public double repelForce = 0.35;
    }

    /**
     * Besides its own values, this group holds the grief fields that their descriptions say Drago
     * Buster shares, so edits there change both magics.
     */
    public static class DragoNova extends ManasSubConfig {
        @Comment("The Stardust Cost of Drago Nova per second.")
        public int stardustPerSecond = 100;
        @Comment("Ticks Drago Nova must be held per charge tier.")
        public int tierIntervalTicks = 10;
        /**
         * Twenty-two ascending entries, one per charge tier, from 100 up to 1000000. Because the
         * type is List<? extends Number>, readers get Number back and must convert, for example
         * with doubleValue, rather than assume Integer.
         */
        @Comment("The Stardust needed for each charge tier of Drago Nova.")
        public List<? extends Number> tierStardust = List.of(100, 250, 450, 750, 1250, 2000, 3000, 4500, 6750, 10000, 15000, 22500, 33750, 50500, 75750, 113000, 186500, 280000, 420000, 630000, 945000, 1000000);
        @Comment("The base Damage of Drago Nova.")
        public float baseDamage = 100;
        @Comment("The Damage of Drago Nova per charge tier.")
        public float damagePerTier = 100;
        @Comment("The Damage Drago Nova deals to the user per charge.")
        public float selfDamagePerCharge = 100;
        @Comment("The amount of damage pulses of Drago Nova.")
        public int pulses = 4;
        @Comment("The range of Drago Nova (in blocks).")
        public float range = 96;
        @Comment("The width of Drago Nova before the first tier (in blocks).")
        public float baseWidth = 1;
        /**
         * The three thresholds rise 0.3, 0.6 and 0.9 with widths 3, 6 and 9; keeping them
         * ascending keeps each width step after the one before. A charge of 0.5, for example, is
         * past the first threshold but not the second, so tier1Width 3 applies.
         */
        @Comment("The charge needed for the first width tier of Drago Nova (0-1).")
        public double tier1Charge = 0.3;
        @Comment("The width of Drago Nova at the first tier (in blocks).")
        public float tier1Width = 3;
        @Comment("The charge needed for the second width tier of Drago Nova (0-1).")
        public double tier2Charge = 0.6;
        @Comment("The width of Drago Nova at the second tier (in blocks).")
        public float tier2Width = 6;
        @Comment("The charge needed for the third width tier of Drago Nova (0-1).")
        public double tier3Charge = 0.9;
        @Comment("The width of Drago Nova at the third tier (in blocks).")
        public float tier3Width = 9;
        @Comment("The length Drago Nova takes to widen to its full width (in blocks).")
        public float coneLength = 12;
        @Comment("The Cooldown of Drago Nova (in seconds).")
        public int cooldown = 45;
        @Comment("The size of the crater at the end of Drago Nova.")
        public double craterScale = 1.8;
        @Comment("The thickness of the melted rim of Drago Nova (in blocks).")
        public double griefRimThickness = 1.3;
        /**
         * griefBlocksPerTick bounds the block changes, while griefBreakEffectsPerTick bounds only
         * the visual effects. At the full 2048 changes in one tick, 1952 of them show no break
         * effect.
         */
        @Comment("The max blocks Drago Nova and Drago Buster change per tick.")
        public int griefBlocksPerTick = 2048;
        @Comment("The max blocks per tick that show the break effect for Drago Nova and Drago Buster.")
        public int griefBreakEffectsPerTick = 96;
        @Comment("The chance a stone block on the rim of Drago Nova or Drago Buster melts into lava.")
        public double griefMeltChance = 0.2;
        @Comment("The chance a stone block on the rim of Drago Nova or Drago Buster turns into magma.")
        public double griefScorchChance = 0.35;
    }

    /**
     * At maxTiers 4 and 14 blasts per tier, full charge gives 56 blasts of 300 Damage each, and
     * reaching the fourth tier takes 4 × 20 = 80 ticks of holding.
     */
    public static class DragoBuster extends ManasSubConfig {
        @Comment("The amount of blasts of Drago Buster per charge tier.")
        public int blastsPerTier = 14;
        @Comment("The max charge tiers of Drago Buster.")
        public int maxTiers = 4;
        @Comment("The Stardust Cost of the first tier of Drago Buster.")
        public int baseTierCost = 30;
        @Comment("Ticks Drago Buster must be held per charge tier.")
        public int tierIntervalTicks = 20;
        @Comment("The Damage of each blast of Drago Buster.")
        public float damagePerBlast = 300;
        /**
         * Width runs from 0.4 to 1.8 and impact radius from 0.75 to 2.5 between lowest and full
         * charge; each min value sits below its max.
         */
        @Comment("The width of Drago Buster at the lowest charge.")
        public float minWidth = 0.4f;
        @Comment("The width of Drago Buster at full charge.")
        public float maxWidth = 1.8f;
        @Comment("The impact radius of Drago Buster at the lowest charge (in blocks).")
        public float minImpactRadius = 0.75f;
        @Comment("The impact radius of Drago Buster at full charge (in blocks).")
        public float maxImpactRadius = 2.5f;
        @Comment("The range of Drago Buster (in blocks).")
        public float range = 48;
        @Comment("The Cooldown of Drago Buster (in seconds).")
        public int cooldown = 12;
    }

    /**
     * Has no constructor, so DarkLightning and CrimsonLightning both start from these same
     * defaults.
     */
    public static class Lightning extends ManasSubConfig {
        @Comment("The Cost of the Lightning Beam.")
        public double beamCost = 500;
        @Comment("The Cost of the Lightning Smite.")
        public double smiteCost = 900;
        @Comment("The Lightning Damage of the Beam.")
        public float beamDamage = 150;
        @Comment("The Lightning Damage of each Smite.")
        public float smiteDamage = 450;
        @Comment("The range of the Lightning Beam (in blocks).")
        public double beamRange = 32;
        @Comment("The hit radius of the Lightning Beam (in blocks).")
        public double beamHitRadius = 1.2;
        @Comment("The range of the Lightning Smite (in blocks).")
        public double smiteRange = 48;
        @Comment("The radius of the Lightning Smite (in blocks).")
        public double smiteRadius = 3.5;
        /**
         * At the defaults, mastery adds two extra Smites, spaced 6 ticks apart.
         */
        @Comment("The extra Smites called down when mastered.")
        public int masteredExtraSmites = 2;
        @Comment("Ticks between each extra Smite.")
        public int smiteStaggerTicks = 6;
    }

    /**
     * castCost, upkeepPerSecond, baseRadius and the four damage fields have no initializer and get
     * their values only through the constructor; the remaining fields carry one shared default for
     * every storm.
     */
    public static class BlackStorm extends ManasSubConfig {
        @Comment("The Cost of raising the Storm.")
        public double castCost;
        @Comment("The Cost of the Storm per second.")
        public double upkeepPerSecond;
        @Comment("The radius of the Storm (in blocks).")
        public float baseRadius;
        @Comment("The radius multiplier of the Storm when mastered.")
        public float masteredRadiusMultiplier = 2;
        @Comment("Ticks the Storm takes to reach its full radius.")
        public int formTicks = 30;
        @Comment("The Wind Damage per second of the Storm against weaker targets.")
        public float weakWindDamage;
        @Comment("The Lightning Damage per second of the Storm against weaker targets.")
        public float weakLightningDamage;
        @Comment("The Wind Damage per second of the Storm.")
        public float strongWindDamage;
        @Comment("The Lightning Damage per second of the Storm.")
        public float strongLightningDamage;
        /**
         * Example: with an owner EP of 100000, targets under 50000 count as weaker, and those
         * under 30000 are killed outright, since executeRatio 0.3 lies below weakRatio 0.5.
         */
        @Comment("EP threshold for weaker targets of the Storm (targetEP < ownerEP * threshold).")
        public double weakRatio = 0.5;
        @Comment("EP threshold for targets the Storm kills outright (targetEP < ownerEP * threshold).")
        public double executeRatio = 0.3;
        @Comment("Ticks the Storm must be held to gain a mastery point.")
        public int masteryIntervalTicks = 100;

        /**
         * The four damage parameters come in the order weak wind, weak lightning, strong wind,
         * strong lightning. Swapping two float arguments still compiles, so callers must keep this
         * order themselves.
         */
        public BlackStorm(double castCost, double upkeepPerSecond, float baseRadius,
                          float weakWindDamage, float weakLightningDamage, float strongWindDamage, float strongLightningDamage) {
            this.castCost = castCost;
            this.upkeepPerSecond = upkeepPerSecond;
            this.baseRadius = baseRadius;
            this.weakWindDamage = weakWindDamage;
            this.weakLightningDamage = weakLightningDamage;
            this.strongWindDamage = strongWindDamage;
            this.strongLightningDamage = strongLightningDamage;
        }
    }

    /**
     * Example: with an owner EP of 100000 and weakRatio 0.5, a target below 50000 EP takes 250 × 2
     * = 500 Wind Damage per blade.
     */
    public static class LifeExorcisingWind extends ManasSubConfig {
        @Comment("The Cast Time of Life-Exorcising Wind (in seconds).")
        public int castTime = 1;
        @Comment("The Cost of Life-Exorcising Wind.")
        public double magiculeCost = 30000;
        @Comment("The Wind Damage of each blade of Life-Exorcising Wind.")
        public float damage = 250;
        @Comment("EP threshold for Life-Exorcising Wind's bonus damage (targetEP < ownerEP * threshold).")
        public double weakRatio = 0.5;
        @Comment("The Damage multiplier of Life-Exorcising Wind against weaker targets.")
        public float weakDamageMultiplier = 2;
        /**
         * Twelve blades are spread over 90 degrees; at 1.8 blocks per tick a blade covers the
         * 36-block range in 20 ticks.
         */
        @Comment("The amount of blades of Life-Exorcising Wind.")
        public int blades = 12;
        @Comment("The speed of Life-Exorcising Wind's blades (blocks per tick).")
        public float speed = 1.8f;
        @Comment("The range of Life-Exorcising Wind (in blocks).")
        public float range = 36;
        @Comment("The hit radius of Life-Exorcising Wind's blades (in blocks).")
        public double hitRadius = 1.0;
        @Comment("The spread of Life-Exorcising Wind (in degrees).")
        public double spreadDegrees = 90;
    }

    /**
     * Radius grows from 4 to 32 and damage from 75 to 750 over 200 ticks. By the doublingTicks
     * description, payments every 40 ticks run 2500, 5000, 10000, 20000, so the cost climbs fast
     * while the blizzard is held.
     */
    public static class TrueDragonBlizzard extends ManasSubConfig {
        @Comment("The starting radius of True Dragon Blizzard (in blocks).")
        public float minRadius = 4;
        @Comment("The max radius of True Dragon Blizzard (in blocks).")
        public float maxRadius = 32;
        @Comment("Ticks True Dragon Blizzard takes to reach its max radius and damage.")
        public int rampTicks = 200;
        @Comment("The Cold Damage per second of True Dragon Blizzard at its starting radius.")
        public float minDamage = 75;
        @Comment("The Cold Damage per second of True Dragon Blizzard at its max radius.")
        public float maxDamage = 750;
        @Comment("The Cost of True Dragon Blizzard.")
        public double baseCost = 2500;
        @Comment("Ticks between each payment of True Dragon Blizzard. Each payment doubles the Cost.")
        public int doublingTicks = 40;
        @Comment("The duration of True Dragon Blizzard's Chill (in ticks).")
        public int chillTicks = 60;
        @Comment("The level of True Dragon Blizzard's Chill.")
        public int chillAmplifier = 1;
        @Comment("Ticks True Dragon Blizzard must be held to gain a mastery point.")
        public int masteryIntervalTicks = 100;
    }

    public static class TrueDragonFreezingBreath extends ManasSubConfig {
        @Comment("The Cost of True Dragon Freezing Breath.")
        public double magiculeCost = 3500;
        @Comment("The Damage of True Dragon Freezing Breath.")
        public float damage = 350;
        @Comment("The range of True Dragon Freezing Breath (in blocks).")
        public float range = 14;
        @Comment("The width of True Dragon Freezing Breath's cone (in degrees).")
        public float halfAngleDegrees = 30;
        @Comment("The duration of True Dragon Freezing Breath's Frost (in ticks).")
        public int frostTicks = 200;
    }

    /**
     * A hitInterval of 10 gives two hits per 20-tick second against per-second damage of 300 Fire
     * and 200 Heat.
     */
    public static class BurningBreath extends ManasSubConfig {
        @Comment("The Cost of Burning Breath per second.")
        public double magiculeCost = 3500;
        @Comment("The range of Burning Breath (in blocks).")
        public double range = 40;
        @Comment("The hit radius of Burning Breath (in blocks).")
        public double hitRadius = 1.0;
        @Comment("Ticks between each hit of Burning Breath.")
        public int hitInterval = 10;
        @Comment("The Fire Damage per second of Burning Breath.")
        public float firePerSecond = 300;
        @Comment("The Heat Damage per second of Burning Breath.")
        public float heatPerSecond = 200;
        @Comment("The duration Burning Breath sets targets on fire (in seconds).")
        public float igniteSeconds = 3;
        @Comment("Ticks Burning Breath must be held to gain a mastery point.")
        public int masteryIntervalTicks = 100;
    }

    /**
     * Escalation example: 45000 per second rises to 180000 after 100 ticks embraced and to 720000
     * after 200, since each step multiplies by 4.0.
     */
    public static class BloodyLava extends ManasSubConfig {
        @Comment("The starting radius of Bloody Lava (in blocks).")
        public float minRadius = 2;
        /**
         * The field's own description caps this at 63; the default of 14 sits well under that
         * bound.
         */
        @Comment("The max radius of Bloody Lava (in blocks, 63 at most).")
        public float maxRadius = 14;
        @Comment("The Cost of Bloody Lava per second.")
        public double baseCost = 45000;
        @Comment("Ticks between each Cost increase of Bloody Lava while embraced.")
        public int escalationTicks = 100;
        @Comment("The Cost multiplier of each increase of Bloody Lava while embraced.")
        public double escalationMultiplier = 4.0;
        @Comment("The Heat Damage per second of Bloody Lava.")
        public float heatDamage = 300;
        @Comment("The Damage multiplier of Bloody Lava against targets on the floor while embraced.")
        public float floorDamageMultiplier = 2;
        @Comment("The Fire Damage of Bloody Lava's geysers.")
        public float geyserDamage = 150;
        @Comment("The height of Bloody Lava's geysers (in blocks).")
        public float geyserHeight = 9;
        @Comment("Ticks between each wave of Bloody Lava's geysers.")
        public int geyserInterval = 8;
        @Comment("The duration Bloody Lava's geysers set targets on fire (in seconds).")
        public float geyserIgniteSeconds = 4;
        @Comment("Ticks Bloody Lava must be held to gain a mastery point.")
        public int masteryIntervalTicks = 100;
    }

    /**
     * magiculeCost defaults to 0, so Burning Embrace costs nothing unless raised.
     */
    public static class BurningEmbrace extends ManasSubConfig {
        @Comment("The Cost of Burning Embrace.")
        public double magiculeCost = 0;
        @Comment("The radius of ground Burning Embrace sears (in blocks).")
        public double searRadius = 4.5;
    }

    /**
     * Casting costs 4250000, then 160000 per second, which comes to 800000 more over the 100 ticks
     * before it erupts on its own. An early eruption is allowed only from 12 ticks of age, so
     * eruptAfterTicks must stay above minEruptAgeTicks for that early window to exist.
     */
    public static class CardinalCage extends ManasSubConfig {
        @Comment("The radius of Cardinal Cage (in blocks).")
        public float radius = 5;
        @Comment("The Cost of Cardinal Cage.")
        public double castCost = 4250000;
        @Comment("The Cost of Cardinal Cage per second.")
        public double upkeepPerSecond = 160000;
        @Comment("The range of Cardinal Cage (in blocks).")
        public double targetRange = 40.0;
        @Comment("The Fire Damage of each burst of Cardinal Cage.")
        public float burstDamage = 300;
        @Comment("The Fire Damage of Cardinal Cage's wall.")
        public float wallDamage = 250;
        @Comment("Ticks between each hit of Cardinal Cage's wall.")
        public int wallCooldownTicks = 10;
        @Comment("The Fire Damage of Cardinal Cage's eruption.")
        public float finalFireDamage = 1000;
        @Comment("The Heat Damage of Cardinal Cage's eruption.")
        public float finalHeatDamage = 1000;
        @Comment("Ticks before Cardinal Cage erupts on its own.")
        public int eruptAfterTicks = 100;
        @Comment("Ticks before Cardinal Cage can be erupted early.")
        public int minEruptAgeTicks = 12;
    }

    /**
     * halfSize 16 gives a field 32 blocks across and, by height, 32 blocks tall. At 20 per block
     * fallen, a 10-block fall deals 200 Gravity Damage.
     */
    public static class GravityBreak extends ManasSubConfig {
        @Comment("The Cost of Gravity Break.")
        public double castCost = 25000;
        @Comment("The Cost of Gravity Break per second.")
        public double upkeepPerSecond = 2500;
        @Comment("The half-width of Gravity Break's field (in blocks).")
        public int halfSize = 16;
        @Comment("The height of Gravity Break's field (in blocks).")
        public int height = 32;
        @Comment("The Gravity Damage of Gravity Break per block fallen.")
        public float damagePerBlock = 20;
        @Comment("The Gravity Damage per second of Gravity Break on grounded targets.")
        public float pinnedDamage = 125;
        @Comment("The downward pull of Gravity Break per tick.")
        public double pull = 1.4;
    }

    /**
     * A 4-second cast is 80 ticks; the Burden of 200 ticks lasts 10 seconds at amplifier 1.
     */
    public static class TectonicQuake extends ManasSubConfig {
        @Comment("The Cast Time of Tectonic Quake (in seconds).")
        public int castTime = 4;
        @Comment("The Cost of Tectonic Quake.")
        public double magiculeCost = 40000;
        @Comment("The Earth Damage of Tectonic Quake.")
        public float damage = 400;
        @Comment("The radius of Tectonic Quake (in blocks).")
        public float radius = 20;
        @Comment("The duration of Tectonic Quake's Burden (in ticks).")
        public int burdenTicks = 200;
        @Comment("The level of Tectonic Quake's Burden.")
        public int burdenAmplifier = 1;
    }

    /**
     * An 8-second cast is followed by 30 ticks of fall, so the impact lands 1.5 seconds after the
     * cast ends.
     */
    public static class MeteorDrop extends ManasSubConfig {
        @Comment("The Cast Time of Meteor Drop (in seconds).")
        public int castTime = 8;
        @Comment("The Cost of Meteor Drop.")
        public double magiculeCost = 120000;
        @Comment("The Earth Damage of Meteor Drop.")
        public float damage = 800;
        @Comment("The impact radius of Meteor Drop (in blocks).")
        public float impactRadius = 6;
        @Comment("The range of Meteor Drop (in blocks).")
        public double aimRange = 64;
        @Comment("Ticks Meteor Drop takes to fall.")
        public int travelTicks = 30;
    }
}
