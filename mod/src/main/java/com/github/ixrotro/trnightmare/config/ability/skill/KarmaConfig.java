/*
 * Holds Karma's tunables as one ManasConfig. The settings cover Good Study bonuses, the mode swap,
 * Bad Time's damage taken and dodge, both variants of each attack, the Bad Time survival
 * condition, and Karma tree values that add to or stand in for the base ones. get() returns the
 * registered instance or, when ConfigRegistry gives null, a lazily built default instance, so
 * callers always get an object. Units vary: durations are in seconds or ticks as each name says,
 * dodge chances are percents from 0 to 100, and multipliers scale a base value.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Karma (nightmare_unique).
 *
 * <p>Karma has two modes:
 *
 * <ul>
 *   <li><b>Normal Mode</b> - Good Study. Learning and Mastery raised by a flat amount.</li>
 *   <li><b>Bad Time</b> - more damage taken, auto-dodge, and stronger versions of the three
 *       attacks: Blaster, SOUL Attack and Slam.</li>
 * </ul>
 */
@SyncToClient
public class KarmaConfig extends ManasConfig {

  // Default values used while the registered config is not available.
  private static final class Fallback {

    /**
     * This is built on first access to Fallback, and only get() touches Fallback, only when the
     * registry returns null.
     */
    private static final KarmaConfig INSTANCE = new KarmaConfig();
  }

  @Override
  public String getFileName() {
    return "nightmare/ability/skill/nightmare_unique/karma";
  }

  public static KarmaConfig get() {
    KarmaConfig config = ConfigRegistry.getConfig(KarmaConfig.class);
    // A null here falls through to the defaults, so every read still sees the field initializers.
    return config == null ? Fallback.INSTANCE : config;
  }

  @Comment("Magicules needed to acquire Karma.")
  public double magiculeAcquirement = 1;

  @Comment("Good Study: Learning added while you hold Karma.")
  public double learningBonus = 4;

  @Comment("Good Study: Mastery added while you hold Karma.")
  public double masteryBonus = 4;

  // Mode

  @Comment("Mode: cooldown in seconds after swapping between Normal and Bad Time.")
  public int swapCooldownSeconds = 2;

  // Bad Time - passive

  @Comment("Bad Time: multiplier on all damage you take (2.0 = double damage).")
  public double badTimeDamageTaken = 2.0;

  /**
   * This is a percent from 0 to 100, unlike the fractional shares in the other configs: 70.0 means
   * about 70 in 100 melee or projectile hits are dodged.
   */
  @Comment("Bad Time: melee and projectile auto-dodge chance in percent.")
  public double badTimeDodgeChance = 70.0;

  /**
   * At 20 ticks, the glow refreshes once a second.
   */
  @Comment("Bad Time: ticks between eye-glow refreshes sent to nearby players.")
  public int auraRefreshTicks = 20;

  // Gaster Blaster

  @Comment("Blaster: reach in blocks used to pick a target and to aim the beam.")
  public double blasterRange = 40.0;

  /**
   * 16 ticks gives 0.8 seconds of warning before the beam, which then stays visible for 14 ticks.
   */
  @Comment("Blaster: ticks between a blaster appearing and firing.")
  public int blasterChargeTicks = 16;

  @Comment("Blaster: ticks the beam stays visible.")
  public int blasterBeamTicks = 14;

  @Comment("Blaster: beam hit radius in blocks.")
  public double blasterBeamRadius = 0.9;

  @Comment("Blaster: size of each Gaster Blaster skull.")
  public double blasterScale = 1.0;

  @Comment("Blaster, Normal Mode: Gravity damage of the beam.")
  public double blasterDamage = 25;

  @Comment("Blaster, Normal Mode: cooldown in seconds.")
  public int blasterCooldownSeconds = 4;

  @Comment("Blaster, Bad Time: Gravity damage of each blaster's beam.")
  public double badTimeBlasterDamage = 25;

  @Comment("Blaster, Bad Time: blasters summoned before mastery bonuses.")
  public int badTimeBlasterBase = 2;

  /**
   * For example, 350 mastery gives 2 + 3 = 5 blasters if partial steps don't count. The cap of 12
   * is reached at 1000 mastery.
   */
  @Comment("Blaster, Bad Time: mastery points needed for each extra blaster.")
  public double badTimeMasteryPerBlaster = 100;

  @Comment("Blaster, Bad Time: most blasters summoned at once.")
  public int badTimeBlasterCap = 12;

  @Comment("Blaster, Bad Time: radius in blocks of the ring of blasters around the target.")
  public double badTimeBlasterRadius = 4.5;

  @Comment("Blaster, Bad Time: height in blocks of the blasters above the target.")
  public double badTimeBlasterHeight = 5.0;

  /**
   * With 12 blasters firing in turn 3 ticks apart, the last one fires 33 ticks after the first.
   */
  @Comment("Blaster, Bad Time: ticks between each blaster firing in turn.")
  public int badTimeBlasterStagger = 3;

  @Comment("Blaster, Bad Time: cooldown in seconds.")
  public int badTimeBlasterCooldownSeconds = 12;

  // Bone

  @Comment("SOUL Attack: reach in blocks used to pick a target.")
  public double boneRange = 32.0;

  @Comment("SOUL Attack: bone speed in blocks per tick.")
  public double boneSpeed = 1.6;

  @Comment("SOUL Attack, Normal Mode: spiritual (SHP) damage of the bone.")
  public double boneSpiritualDamage = 50;

  @Comment("SOUL Attack, Normal Mode: Gravity damage of the bone.")
  public double boneGravityDamage = 50;

  @Comment("SOUL Attack, Normal Mode: cooldown in seconds.")
  public int boneCooldownSeconds = 3;

  @Comment("SOUL Attack, Bad Time: seconds you must hold without being attacked before the "
      + "barrage fires. Being attacked restarts the count.")
  public double barrageHoldSeconds = 3.0;

  @Comment("SOUL Attack, Bad Time: radius in blocks in which enemies are targeted by the barrage.")
  public double barrageRadius = 16.0;

  @Comment("SOUL Attack, Bad Time: bones thrown at each enemy.")
  public int barrageBonesPerEnemy = 4;

  /**
   * A full barrage at the defaults throws 16 × 4 = 64 bones, each dealing 25 spiritual plus 25
   * Gravity damage.
   */
  @Comment("SOUL Attack, Bad Time: most enemies targeted by one barrage.")
  public int barrageMaxEnemies = 16;

  @Comment("SOUL Attack, Bad Time: spiritual (SHP) damage of each barrage bone.")
  public double barrageSpiritualDamage = 25;

  @Comment("SOUL Attack, Bad Time: Gravity damage of each barrage bone.")
  public double barrageGravityDamage = 25;

  /**
   * Four bones sent 4 ticks apart reach one enemy over 12 ticks.
   */
  @Comment("SOUL Attack, Bad Time: ticks between the bones thrown at the same enemy.")
  public int barrageBoneStagger = 4;

  @Comment("SOUL Attack, Bad Time: cooldown in seconds after a barrage fires.")
  public int barrageCooldownSeconds = 20;

  @Comment("SOUL Attack, Bad Time: cooldown in seconds when the hold is released before the "
      + "barrage fires.")
  public int barrageCancelCooldownSeconds = 2;

  // Slam

  @Comment("Slam: reach in blocks used to pick a target.")
  public double slamRange = 24.0;

  @Comment("Slam: number of slams.")
  public int slamCount = 4;

  @Comment("Slam: ticks spent lifting the target before each slam.")
  public int slamLiftTicks = 10;

  /**
   * One slam cycle runs up to 10 + 6 + 4 = 20 ticks, so the default 4 slams take at most 80 ticks,
   * or 4 seconds.
   */
  @Comment("Slam: most ticks spent driving the target down before the impact is forced.")
  public int slamDropTicks = 6;

  @Comment("Slam: ticks of rest after each impact.")
  public int slamRestTicks = 4;

  @Comment("Slam: height in blocks the target is lifted to.")
  public double slamLiftHeight = 5.0;

  @Comment("Slam: sideways throw in blocks between slams.")
  public double slamThrow = 2.5;

  /**
   * Falling from the 5-block lift height at 2.6 blocks per tick takes about 2 ticks, well inside
   * the 6-tick limit.
   */
  @Comment("Slam: downward speed of a slam in blocks per tick.")
  public double slamDropSpeed = 2.6;

  @Comment("Slam: spiritual (SHP) damage of each slam.")
  public double slamSpiritualDamage = 50;

  @Comment("Slam: Gravity damage of each slam.")
  public double slamGravityDamage = 50;

  @Comment("Slam: bosses are never lifted or thrown; they are pinned in place and still take every slam.")
  public boolean slamPinsBosses = true;

  @Comment("Slam: cooldown in seconds.")
  public int slamCooldownSeconds = 30;

  // Bad Time survival

  @Comment("Bad Time survival (evolution): health share you must drop under while hit in Bad Time.")
  public double badTimeSurviveHealthShare = 0.1;

  @Comment("Bad Time survival (evolution): seconds you must stay alive after that hit.")
  public int badTimeSurviveSeconds = 10;

  // Karma tree

  @Comment("Tree, Blaster Choir: extra Bad Time blasters (also raises the cap by the same amount).")
  public int treeBlasterChoirExtra = 2;

  @Comment("Tree, Big Blaster: size of the Normal Mode blaster.")
  public double treeBigBlasterScale = 1.6;

  @Comment("Tree, Big Blaster: damage multiplier of the Normal Mode blaster.")
  public double treeBigBlasterDamageMultiplier = 1.5;

  /**
   * Bone Rain raises each enemy's bones from 4 to 6, so a full 16-enemy barrage throws 96.
   */
  @Comment("Tree, Bone Rain: extra barrage bones thrown at each enemy.")
  public int treeBoneRainExtra = 2;

  @Comment("Tree, Quick Draw: seconds the Bad Time barrage needs instead of the normal hold.")
  public double treeQuickDrawHoldSeconds = 2.0;

  /**
   * Fifth Slam gives 5 slams, for up to 100 ticks of cycles.
   */
  @Comment("Tree, Fifth Slam: extra slams.")
  public int treeFifthSlamExtra = 1;

  /**
   * Each slam then deals 75 spiritual plus 75 Gravity damage instead of 50 plus 50.
   */
  @Comment("Tree, Heavy Slam: damage multiplier of every slam.")
  public double treeHeavySlamDamageMultiplier = 1.5;

  @Comment("Tree, Heavy Slam: downward speed of a slam in blocks per tick.")
  public double treeHeavySlamDropSpeed = 3.6;

  @Comment("Tree, Sidestep: Bad Time auto-dodge chance in percent (Karma only).")
  public double treeSidestepDodgeChance = 80.0;

  /**
   * At 0, there is no wait between mode swaps.
   */
  @Comment("Tree, Quick Swap: swap cooldown in seconds.")
  public int treeQuickSwapCooldownSeconds = 0;

  /**
   * A 10-damage hit taken in Bad Time becomes 15 at 1.5, against 20 at the base 2.0.
   */
  @Comment("Tree, Megalovania: Bad Time damage multiplier on damage you take.")
  public double treeMegalovaniaDamageTaken = 1.5;
}
