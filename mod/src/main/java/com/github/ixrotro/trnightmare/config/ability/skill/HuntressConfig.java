/*
 * Holds the tunable numbers for Huntress and its Crescent Rose weapon as public fields of a
 * ManasConfig, saved under the path that getFileName returns. Code reads them through get(), which
 * looks up the instance registered in ConfigRegistry for this class. Each field's initializer is
 * its default, and its @Comment text describes it. The fields fall into four groups: the scythe
 * damage bonus, damage that scales with speed, the Petal Burst dash with its charges, and Crescent
 * Rose's base stats with the EP scaling applied to them.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class HuntressConfig extends ManasConfig {

  @Override
  public String getFileName() {
    return "nightmare/ability/skill/nightmare_unique/huntress";
  }

  /**
   * Returns the registry's instance directly, with no local fallback object behind it.
   */
  public static HuntressConfig get() {
    return ConfigRegistry.getConfig(HuntressConfig.class);
  }

  @Comment("Is That a Scythe?: extra damage dealt with weapons in #trnightmare:scythes "
      + "(0.25 = +25%).")
  public double scytheBonus = 0.25;

  @Comment("Is That a Scythe?: extra scythe damage once Huntress is mastered.")
  public double scytheBonusMastered = 0.5;

  @Comment("Speed Semblance (in slot, mastered): extra damage per block per second the user "
      + "is moving (0.001 = +0.1%).")
  public double speedDamagePerBlock = 0.001;

  @Comment("Speed Semblance: the most the damage can be multiplied by.")
  public double speedDamageCap = 2.0;

  @Comment("Speed Semblance: ticks a burst of speed is remembered for, so a hit just after a dash still counts.")
  public int speedMemoryTicks = 10;

  @Comment("Petal Burst: magicule cost per dash.")
  public double petalCost = 500;

  @Comment("Petal Burst: dashes available before it goes on cooldown.")
  public int petalCharges = 2;

  @Comment("Petal Burst: cooldown in seconds once every charge is spent.")
  public int petalCooldown = 6;

  @Comment("Petal Burst: seconds after a dash before an unspent charge set refills.")
  public int petalRefillSeconds = 3;

  @Comment("Petal Burst: dash speed in blocks per tick, held for the whole dash.")
  public double petalSpeed = 2.4;

  @Comment("Petal Burst: ticks a dash lasts (speed x ticks = distance, about 22 blocks by default).")
  public int petalDashTicks = 9;

  @Comment("Petal Burst (mastered): most ticks the dash can be held and steered for.")
  public int petalHoldMaxTicks = 60;

  @Comment("Petal Burst (mastered): magicules drained per second while holding the dash past "
      + "its normal length.")
  public double petalHoldCostPerSecond = 400;

  @Comment("Whether learning Huntress hands the user Crescent Rose.")
  public boolean grantsCrescentRose = true;

  @Comment("Crescent Rose: base scythe-mode attack damage before EP scaling.")
  public double crescentRoseScytheDamage = 26.0;

  @Comment("Crescent Rose: base gun-mode melee bash damage before EP scaling.")
  public double crescentRoseGunBashDamage = 10.0;

  @Comment("Crescent Rose: base sniper round damage before EP scaling.")
  public double crescentRoseShotDamage = 32.0;

  @Comment("Crescent Rose: base sniper round range in blocks before EP scaling.")
  public double crescentRoseShotRange = 80.0;

  @Comment("Crescent Rose: base extra scythe reach in blocks before EP scaling.")
  public double crescentRoseScytheReach = 1.5;

  @Comment("Crescent Rose EP scaling: wielder max EP at or below which Crescent Rose deals its base values.")
  public double crescentRoseEpScalingStart = 10_000;

  @Comment("Crescent Rose EP scaling: wielder max EP at which scaling reaches its cap "
      + "(smooth log curve between start and cap).")
  public double crescentRoseEpScalingCap = 1_000_000;

  @Comment("Crescent Rose EP scaling: damage multiplier reached at the cap (1.0 disables damage scaling).")
  public double crescentRoseEpMaxDamageMultiplier = 5.0;

  @Comment("Crescent Rose EP scaling: extra scythe reach in blocks added at the cap.")
  public double crescentRoseEpMaxReachBonus = 1.5;

  @Comment("Crescent Rose EP scaling: sniper round range multiplier reached at the cap.")
  public double crescentRoseEpMaxShotRangeMultiplier = 1.5;
}
