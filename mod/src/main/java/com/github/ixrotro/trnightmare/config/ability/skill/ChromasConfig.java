/*
 * Holds the Chromas skill's tunable numbers in one config object reached through get(): hand
 * strikes, the Gaster Blaster, each colour attack of Chromatic Hands, and the DUALITY and
 * Polychromatism modes. get() asks the registry for the loaded instance. When it gets null, it
 * returns a default instance built on first need, so callers always receive a non-null object.
 * Cooldowns here are counted in seconds, while delays, durations and intervals named with Ticks
 * are counted in ticks, so the two units sit side by side.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class ChromasConfig extends ManasConfig {
    /**
     * Default-valued instance used when the registry has no loaded config.
     */
    private static final class Fallback {
        /**
         * The JVM initializes this holder class on first access, which happens only when get()
         * first sees null; the plain constructor leaves every field at its initializer value.
         */
        private static final ChromasConfig INSTANCE = new ChromasConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/chromas";
    }

    /**
     * Returns the loaded config, or a default-valued instance when the
     * registry returns null.
     */
    public static ChromasConfig get() {
        ChromasConfig config = ConfigRegistry.getConfig(ChromasConfig.class);
        // The same shared object comes back on every null result, so a change to its fields is
        // seen by each later caller that falls back.
        return config == null ? Fallback.INSTANCE : config;
    }

    @Comment("Magicules needed to acquire Chromas.")
    public double magiculeAcquirement = 1.0;
    /**
     * 20 ticks is one refresh per second.
     */
    @Comment("Ticks between hand refreshes sent to nearby players while the hands are out.")
    public int handsRefreshTicks = 20;
    @Comment("While Chromas or Pelios is toggled on, normal melee attacks are delivered by a hand slapping the target.")
    public boolean handStrikeEnabled = true;
    /**
     * 3 ticks is 0.15 seconds between the click and the hit.
     */
    @Comment("Ticks between clicking and the hand landing the attack.")
    public int handStrikeDelayTicks = 3;
    @Comment("Ticks the radial must be held before it opens on Chromatic Hands.")
    public int radialHoldTicks = 5;
    @Comment("Reach in blocks used to pick a target for Chromatic Hands.")
    public double handsRange = 32.0;
    /**
     * With 0.3, a 100-damage hit also deals 30 as spiritual damage.
     */
    @Comment("Share of each Chromatic Hands hit also dealt as spiritual (SHP) damage.")
    public double spiritualShare = 0.3;

    @Comment("Gaster Blaster: Gravity damage of the beam.")
    public double blasterDamage = 30.0;
    @Comment("Gaster Blaster: size of the skull.")
    public double blasterScale = 1.0;
    @Comment("Gaster Blaster: ticks between the blaster appearing and firing.")
    public int blasterChargeTicks = 16;
    @Comment("Gaster Blaster: ticks the beam stays visible.")
    public int blasterBeamTicks = 14;
    @Comment("Gaster Blaster: reach in blocks.")
    public double blasterRange = 40.0;
    @Comment("Gaster Blaster: cooldown in seconds.")
    public int blasterCooldownSeconds = 4;

    /**
     * On the defaults, Red deals 30 × 2.0 = 60, or 90 with the Overcharge multiplier of 1.5.
     */
    @Comment("Red: damage as a multiple of the Gaster Blaster damage.")
    public double redMultiplier = 2.0;
    @Comment("Red Overcharge: extra damage multiplier on Red.")
    public double redOverchargeMultiplier = 1.5;
    @Comment("Red: Chromatic Hands cooldown in seconds.")
    public int redCooldownSeconds = 6;

    @Comment("Green: share of incoming damage the shield blocks.")
    public double greenReduction = 0.5;
    @Comment("Green Bulwark: share of incoming damage the shield blocks.")
    public double greenBulwarkReduction = 0.8;
    @Comment("Green: reach in blocks to pick an ally to shield.")
    public double greenRange = 16.0;
    /**
     * The drain rises while the shield is up: after 10 seconds it is about 200 + 100 × 10 = 1200
     * Magicules per second, while Bulwark keeps half the growth, about 200 + 50 × 10 = 700.
     */
    @Comment("Green: Magicules drained every second while the shield is up.")
    public double greenBaseDrain = 200.0;
    @Comment("Green: extra Magicules per second added for every second the shield has been up.")
    public double greenDrainGrowth = 100.0;
    @Comment("Green Bulwark: share of the drain growth kept (0.5 = grows half as fast).")
    public double greenBulwarkGrowthShare = 0.5;
    /**
     * At the 60-second limit the plain drain reaches about 200 + 100 × 60 = 6200 Magicules per
     * second.
     */
    @Comment("Green: longest time in seconds the shield can stay up.")
    public int greenMaxSeconds = 60;
    @Comment("Green: Chromatic Hands cooldown in seconds after the shield drops.")
    public int greenCooldownSeconds = 8;

    @Comment("Orange: dots placed around the target.")
    public int orangeDots = 6;
    @Comment("Orange Fireworks: dots placed around the target.")
    public int orangeFireworksDots = 10;
    @Comment("Orange: radius in blocks of the dot cloud.")
    public double orangeRadius = 2.5;
    @Comment("Orange: ticks before the dots explode.")
    public int orangeFuseTicks = 30;
    @Comment("Orange: blast radius in blocks of each dot.")
    public double orangeBlastRadius = 1.6;
    @Comment("Orange: Fire damage of each dot.")
    public double orangeDamage = 14.0;
    @Comment("Orange: Chromatic Hands cooldown in seconds.")
    public int orangeCooldownSeconds = 6;

    @Comment("Blue: homing discs thrown.")
    public int blueDiscs = 1;
    @Comment("Blue Twin Edge: homing discs thrown.")
    public int blueTwinDiscs = 2;
    @Comment("Blue: Severer Blade damage of each disc.")
    public double blueDamage = 40.0;
    @Comment("Blue: disc speed in blocks per tick.")
    public double blueSpeed = 0.9;
    @Comment("Blue: Chromatic Hands cooldown in seconds.")
    public int blueCooldownSeconds = 5;

    /**
     * One burst deals 12 × 6 = 72 damage, or 20 × 6 = 120 for a Barrage burst.
     */
    @Comment("Yellow: bullets in one burst.")
    public int yellowBullets = 12;
    @Comment("Yellow Barrage: bullets in one burst.")
    public int yellowBarrageBullets = 20;
    @Comment("Yellow: magic bullet damage of each bullet.")
    public double yellowDamage = 6.0;
    @Comment("Yellow: bullet speed in blocks per tick.")
    public double yellowSpeed = 2.4;
    @Comment("Yellow: Chromatic Hands cooldown in seconds.")
    public int yellowCooldownSeconds = 5;

    @Comment("Cyan: ropes thrown at the target.")
    public int cyanRopes = 2;
    @Comment("Cyan Lattice: ropes thrown at the target.")
    public int cyanLatticeRopes = 4;
    @Comment("Cyan: longest hold in seconds.")
    public int cyanMaxSeconds = 12;
    @Comment("Cyan: the ropes snap if the target gets this many blocks from you.")
    public double cyanBreakDistance = 20.0;
    /**
     * Cutting both ropes takes 2 × 60 = 120 damage, while a Lattice's four ropes take 240.
     */
    @Comment("Cyan: damage the target must take to cut one rope.")
    public double cyanRopeCutDamage = 60.0;
    @Comment("Cyan: Chromatic Hands cooldown in seconds after the ropes are gone.")
    public int cyanCooldownSeconds = 10;

    @Comment("Purple: spikes that impale the target.")
    public int purpleSpikes = 5;
    @Comment("Purple: Darkness damage of the spikes.")
    public double purpleDamage = 45.0;
    @Comment("Purple: seconds the target is rooted.")
    public double purpleRootSeconds = 1.5;
    @Comment("Purple: Chromatic Hands cooldown in seconds.")
    public int purpleCooldownSeconds = 6;
    @Comment("Void Touched: seconds a skill attack used on you stays copyable.")
    public int voidWindowSeconds = 60;
    @Comment("Void Touched: most damage a copied attack can deal before multipliers.")
    public double voidMaxDamage = 300.0;

    /**
     * 3 seconds is 60 ticks, which at one hit per 5 ticks gives 12 hits of 12 damage, about 144 in
     * all.
     */
    @Comment("Rainbow: seconds the beam stays locked on.")
    public double rainbowSeconds = 3.0;
    @Comment("Rainbow: ticks between beam hits.")
    public int rainbowTickInterval = 5;
    @Comment("Rainbow: damage of each beam hit.")
    public double rainbowDamage = 12.0;
    @Comment("Rainbow: beam reach in blocks; the lock breaks beyond it.")
    public double rainbowRange = 32.0;
    /**
     * If all seven shards land, they deal 7 × 25 = 175 damage.
     */
    @Comment("Rainbow Split: homing shards when Shift is held.")
    public int rainbowShards = 7;
    @Comment("Rainbow Split: damage of each shard.")
    public double rainbowShardDamage = 25.0;
    @Comment("Rainbow: Chromatic Hands cooldown in seconds.")
    public int rainbowCooldownSeconds = 15;

    @Comment("Monotone: power multiplier of the next Chromatic Hands attack.")
    public double monotoneMultiplier = 7.0;
    @Comment("Monotone: cooldown in seconds, counted from when it is armed.")
    public int monotoneCooldownSeconds = 30;

    @Comment("DUALITY: duration in seconds.")
    public int dualitySeconds = 20;
    @Comment("DUALITY: power multiplier of Chromatic Hands attacks from the giant hands.")
    public double dualityMultiplier = 2.5;
    @Comment("DUALITY: cooldown in seconds, counted from when it ends.")
    public int dualityCooldownSeconds = 90;

    @Comment("Polychromatism: duration in seconds.")
    public int polySeconds = 30;
    /**
     * Stacked on DUALITY's 2.5, Polychromatism reaches 2.5 × 1.5 = 3.75 times power.
     */
    @Comment("Polychromatism: extra power multiplier on top of DUALITY's.")
    public double polyMultiplier = 1.5;
    @Comment("Polychromatism: size of the huge Gaster Blaster.")
    public double polyBlasterScale = 4.0;
    @Comment("Polychromatism: Gravity damage of the huge Gaster Blaster.")
    public double polyBlasterDamage = 120.0;
    /**
     * Over the 30-second duration, one shot every 3 seconds gives about 10 huge blasts of 120
     * damage each.
     */
    @Comment("Polychromatism: seconds between huge Gaster Blaster shots.")
    public double polyBlasterIntervalSeconds = 3.0;
    @Comment("Polychromatism: reach in blocks of the huge Gaster Blaster.")
    public double polyBlasterRange = 40.0;
    @Comment("Polychromatism: seconds of Weakness and Slowness when it ends.")
    public int polyExhaustSeconds = 10;
    /**
     * With 0.3, a holder with 10000 maximum Magicules loses 3000 when it ends.
     */
    @Comment("Polychromatism: share of your maximum Magicules drained when it ends.")
    public double polyMagiculeShare = 0.3;
    @Comment("Polychromatism: cooldown in seconds, counted from when it ends.")
    public int polyCooldownSeconds = 300;
}
