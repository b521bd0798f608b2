/*
 * Holds the tunable values for the Explosion Magic abilities as one config with five nested
 * sections: shared terrain rules, then one section for each of four spells. Callers read values
 * through get(), which fetches the instance from ConfigRegistry by class instead of building one
 * here. Each field's initializer is its default, and its @Comment text describes it. Units differ
 * between sections: most cooldowns are in seconds, BlastStep's is in ticks, and durations are
 * given in either seconds or ticks.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareExplosionMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/explosion";
    }

    /**
     * Looks the config up by its class in ConfigRegistry rather than constructing a new one.
     */
    public static NightmareExplosionMagicConfig get() {
        return ConfigRegistry.getConfig(NightmareExplosionMagicConfig.class);
    }

    /**
     * Each field has the same name as its type, and its section is created with default values
     * when the outer config is constructed.
     */
    public Terrain Terrain = new Terrain();
    public StickyCharge StickyCharge = new StickyCharge();
    public BlastStep BlastStep = new BlastStep();
    public ChainReaction ChainReaction = new ChainReaction();
    public AnnihilationBloom AnnihilationBloom = new AnnihilationBloom();

    /**
     * Rules shared by every spell; the per-spell terrainRadius values below only apply when
     * enabled is true.
     */
    public static class Terrain extends ManasSubConfig {
        @Comment("Whether Explosion Magic breaks blocks. "
                + "Still needs mobGriefing and the Tensura skill grief rule, and respects nation and FTB claims.")
        public boolean enabled = false;
        @Comment("Whether blocks broken by Explosion Magic drop as items.")
        public boolean dropBlocks = true;
        /**
         * The cut-off is strict, so a block whose resistance is exactly 9 can still be broken.
         */
        @Comment("Blocks with a higher blast resistance than this are never broken.")
        public float maxBlastResistance = 9;
        @Comment("The most blocks a single explosion can break.")
        public int maxBlocks = 256;
        @Comment("Siege force dealt per point of spell damage against enemy nation land during a war.")
        public double siegeForcePerDamage = 0.5;
    }

    /**
     * Ticks are game ticks at 20 per second, so castTicks 10 is half a second and lifetime 60
     * seconds is 1200 ticks.
     */
    public static class StickyCharge extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to throw a charge.")
        public double magiculeCost = 600;
        @Comment("Cooldown in seconds.")
        public int cooldown = 4;

        @Comment("The fire damage of each charge.")
        public float damage = 40;
        @Comment("The fire damage of each charge when mastered.")
        public float masteredDamage = 60;
        @Comment("The blast radius of each charge in blocks.")
        public double radius = 2.5;
        @Comment("The radius of blocks broken by each charge when terrain damage is on.")
        public double terrainRadius = 1.5;

        /**
         * With the default of 3, throwing a fourth charge detonates the first one still out.
         */
        @Comment("The most charges a caster can have out at once. Throwing another detonates the oldest.")
        public int maxCharges = 3;
        /**
         * The default of 20 ticks means a one-second hold.
         */
        @Comment("Ticks the key must be held to detonate every active charge.")
        public int detonateHoldTicks = 20;
        @Comment("Seconds a charge lasts before it fizzles out.")
        public int lifetime = 60;

        @Comment("The throw speed in blocks per tick.")
        public double throwSpeed = 1.15;
        /**
         * Speed falls by 0.04 blocks per tick on every tick, so after 10 ticks a charge is moving
         * 0.4 blocks per tick slower vertically.
         */
        @Comment("The gravity on a thrown charge in blocks per tick squared.")
        public double gravity = 0.04;
    }

    public static class BlastStep extends ManasSubConfig {
        @Comment("Magicule cost of each blast.")
        public double magiculeCost = 300;
        /**
         * Unlike the other spells, this cooldown is counted in ticks; 30 ticks is 1.5 seconds.
         */
        @Comment("Cooldown in ticks once the chain ends.")
        public int cooldownTicks = 30;

        @Comment("Launch speed in blocks per tick. About 0.8 carries you 8 blocks.")
        public double launchSpeed = 0.8;
        @Comment("Extra upward speed added when launching off the ground.")
        public double groundLift = 0.25;

        @Comment("The fire damage of the blast behind you.")
        public float damage = 25;
        @Comment("The fire damage of the blast behind you when mastered.")
        public float masteredDamage = 75;
        @Comment("The length of the cone behind you in blocks.")
        public double coneLength = 4;
        /**
         * A half-angle of 35 degrees gives a cone 70 degrees wide.
         */
        @Comment("The half-angle of the cone behind you in degrees.")
        public double coneAngle = 35;

        /**
         * All three defaults work together: three blasts at least 4 ticks apart must fall within
         * 40 ticks of the first. For example, the earliest chain is at ticks 0, 4 and 8.
         */
        @Comment("Blasts in one chain.")
        public int chainLength = 3;
        @Comment("Ticks from the first blast in which the chain can continue.")
        public int chainWindowTicks = 40;
        @Comment("Minimum ticks between two blasts of a chain.")
        public int chainGapTicks = 4;

        @Comment("The fire damage of Howitzer Spin.")
        public float spinDamage = 50;
        /**
         * The mastered value of 200 is four times the base value of 50.
         */
        @Comment("The fire damage of Howitzer Spin when mastered.")
        public float masteredSpinDamage = 200;
        @Comment("The radius of Howitzer Spin in blocks.")
        public double spinRadius = 3.0;

        @Comment("Ticks of fall damage immunity after each blast.")
        public int fallImmunityTicks = 40;
    }

    /**
     * At a steady 1.6 blocks per tick, the bomb covers its 48-block range in 30 ticks.
     */
    public static class ChainReaction extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 2500;
        @Comment("Cooldown in seconds.")
        public int cooldown = 12;

        @Comment("The flight speed of the bomb in blocks per tick.")
        public double bombSpeed = 1.6;
        @Comment("The furthest the bomb flies in blocks.")
        public double bombRange = 48;
        @Comment("The fire damage of the bomb.")
        public float bombDamage = 60;
        @Comment("The blast radius of the bomb in blocks.")
        public double bombRadius = 3;
        @Comment("The radius of blocks broken by the bomb when terrain damage is on.")
        public double terrainRadius = 2;

        /**
         * The spark values combine. With defaults, 4 sparks each make 2 hops (6 when mastered),
         * and 6 hops at 6 ticks each span 36 ticks.
         */
        @Comment("Sparks left behind by the bomb.")
        public int sparks = 4;
        @Comment("The range a spark can hop in blocks.")
        public double hopRange = 8;
        @Comment("Hops of each spark.")
        public int hops = 2;
        @Comment("Hops of each spark when mastered.")
        public int masteredHops = 6;
        @Comment("Ticks each hop takes.")
        public int hopTicks = 6;

        @Comment("The fire damage of each spark.")
        public float sparkDamage = 25;
        @Comment("The blast radius of each spark in blocks.")
        public double sparkRadius = 1.5;

        /**
         * Caps how many of the bomb, spark and corpse blasts from one cast can land on a single
         * enemy.
         */
        @Comment("The most blasts that can hit one enemy per cast.")
        public int maxHitsPerTarget = 3;
        @Comment("The fire damage of an enemy killed by the chain exploding when mastered.")
        public float corpseDamage = 20;
        @Comment("The blast radius of an exploding corpse in blocks.")
        public double corpseRadius = 2.5;
    }

    /**
     * A castTicks of 80 is a four-second chant.
     */
    public static class AnnihilationBloom extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 80;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 20_000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 90;

        @Comment("The range to the aimed point in blocks.")
        public double aimRange = 48;
        @Comment("The radius of the cloud in blocks. 8 covers a 16-block area.")
        public double radius = 8;
        /**
         * With defaults, radius 8 and height 6 give a region 16 blocks across and 12 blocks tall.
         */
        @Comment("How far above and below the cloud's centre it reaches in blocks.")
        public double height = 6;
        @Comment("The fire damage of the detonation. Ignores armour.")
        public float damage = 300;
        /**
         * With defaults, an ally takes 150 of the 300 damage, and the caster takes the full 300.
         */
        @Comment("Share of the damage dealt to allies inside the cloud.")
        public double allyMultiplier = 0.5;
        @Comment("Share of the damage dealt to the caster when inside the cloud.")
        public double selfMultiplier = 1.0;

        /**
         * With defaults, the shockwave reaches 1.75 × 8 = 14 blocks from the centre.
         */
        @Comment("The reach of the shockwave as a multiple of the cloud radius.")
        public double shockwaveReach = 1.75;
        @Comment("The knockback of the shockwave.")
        public double shockwaveKnockback = 2.5;
        @Comment("The radius of blocks broken by the detonation when terrain damage is on.")
        public double terrainRadius = 4;

        /**
         * 200 ticks is 10 seconds.
         */
        @Comment("The longest the cloud lingers before it detonates on its own, in ticks.")
        public int maxLingerTicks = 200;

        @Comment("Ticks the cloud follows a locked enemy when mastered.")
        public int followTicks = 60;
        @Comment("Ticks the ground burns after the detonation when mastered.")
        public int burnTicks = 100;
        /**
         * Over the default 100 ticks, which is 5 seconds, this comes to 75 damage for a target
         * that stays on the burning ground the whole time.
         */
        @Comment("The fire damage per second of the burning ground.")
        public float burnDamagePerSecond = 15;
    }
}
