/*
 * Holds the tunable numbers for the Shadow Dragon Slayer spells, its two toggled drives and the
 * darkness regeneration passive, stored under the path from getFileName. get() returns the
 * instance ConfigRegistry holds when there is one, and otherwise a default built once on first
 * need, so callers never receive null. Each ability has its own ManasSubConfig group held in a
 * public field, and the field initialisers are the defaults. Mastered damage values are separate
 * fields rather than being derived from the base values.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareShadowDragonMagicConfig extends SplitSkillConfig {
  @Override
  public String getFileName() {
    return "nightmare/ability/magic/shadow_dragon";
  }

  /**
   * Uses the same lookup as NightmareRequipMagicConfig.get(): a null from ConfigRegistry falls
   * through to Fallback, whose instance is built through JVM class initialisation.
   */
  public static NightmareShadowDragonMagicConfig get() {
    NightmareShadowDragonMagicConfig config =
        ConfigRegistry.getConfig(NightmareShadowDragonMagicConfig.class);
    return config != null ? config : Fallback.INSTANCE;
  }

  private static final class Fallback {
    private static final NightmareShadowDragonMagicConfig INSTANCE = new NightmareShadowDragonMagicConfig();
  }

  /**
   * Each field shares its nested type's name: used as a value, the name means the field, and after
   * new it means the class.
   */
  public ShadowDragonRoar ShadowDragonRoar = new ShadowDragonRoar();

  public ShadowDragonSlash ShadowDragonSlash = new ShadowDragonSlash();

  public ShadowDragonWingAttack ShadowDragonWingAttack = new ShadowDragonWingAttack();

  public ShadowDrive ShadowDrive = new ShadowDrive();

  public ShadowDragonCrash ShadowDragonCrash = new ShadowDragonCrash();

  public ShadowDragonForce ShadowDragonForce = new ShadowDragonForce();

  public SacredGrief SacredGrief = new SacredGrief();

  public Appetite Appetite = new Appetite();

  /**
   * A 40-tick breath with pulses 10 ticks apart spans four intervals. Per the blindness comment,
   * bosses get 30 ticks of blindness per pulse.
   */
  public static class ShadowDragonRoar extends ManasSubConfig {
    @Comment("Chant time in ticks.")
    public int castTicks = 20;

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 12000D;

    @Comment("Cooldown in seconds.")
    public int cooldown = 10;

    @Comment("The length of the breath cone in blocks.")
    public double length = 10D;

    @Comment("The half-angle of the breath cone in degrees.")
    public double coneAngle = 20D;

    @Comment("Ticks the breath lasts.")
    public int durationTicks = 40;

    @Comment("Ticks between two damage pulses.")
    public int pulseTicks = 10;

    @Comment("The damage of each pulse.")
    public float pulseDamage = 55F;

    /**
     * Every mastered value in this file is 1.5 times its base (55 to 82.5 here), but each is
     * stored on its own. Changing a base damage leaves its mastered counterpart unchanged.
     */
    @Comment("The damage of each pulse when mastered.")
    public float masteredPulseDamage = 82.5F;

    @Comment("Ticks of Blindness each pulse applies. Bosses get half.")
    public int blindnessTicks = 60;
  }

  public static class ShadowDragonSlash extends ManasSubConfig {
    @Comment("Magicule cost to cast.")
    public double magiculeCost = 1200D;

    @Comment("Cooldown in seconds.")
    public int cooldown = 3;

    @Comment("The range to the looked-at target in blocks.")
    public double range = 12D;

    @Comment("The gap left between the target and the caster's exit point in blocks.")
    public double gap = 0.8D;

    @Comment("The damage of the exit slash.")
    public float damage = 110F;

    /**
     * The mastered value is 1.5 × 110; with Dragon Force's 1.4 multiplier on top, 165 would become
     * 231.
     */
    @Comment("The damage of the exit slash when mastered.")
    public float masteredDamage = 165F;
  }

  public static class ShadowDragonWingAttack extends ManasSubConfig {
    @Comment("Magicule cost to cast.")
    public double magiculeCost = 1000D;

    @Comment("Cooldown in seconds.")
    public int cooldown = 2;

    @Comment("The reach of each wing in blocks.")
    public double reach = 4D;

    @Comment("The width of each wing's arc in degrees.")
    public double arcDegrees = 150D;

    @Comment("How far above and below the caster the wings reach in blocks.")
    public double height = 2.5D;

    @Comment("The damage of a wing hit.")
    public float damage = 75F;

    @Comment("The damage of a wing hit when mastered.")
    public float masteredDamage = 112.5F;

    @Comment("The push of a wing hit.")
    public double knockback = 0.6D;
  }

  /**
   * With Dragon Force on, the 0.5 multiplier halves both costs, to 2500 to activate and 50 per
   * second; a value above 1 would raise them instead.
   */
  public static class ShadowDrive extends ManasSubConfig {
    @Comment("Magicules spent to turn the drive on.")
    public double activationCost = 5000D;

    @Comment("Magicules drained per second while the drive is on.")
    public double magiculePerSecond = 100D;

    @Comment("Chance to dodge a hit that is not magic, from 0 to 1.")
    public float physicalDodgeChance = 0.40F;

    @Comment("Chance to dodge a magic hit, from 0 to 1.")
    public float magicDodgeChance = 0.20F;

    @Comment("Movement speed bonus, 0.25 is +25%.")
    public double speedBonus = 0.25D;

    @Comment("Cost multiplier for both the activation and the drain while Dragon Force is on.")
    public double dragonForceCostMultiplier = 0.5D;

    /**
     * At 30 seconds per point, one hour of use gives 120 mastery points.
     */
    @Comment("Seconds of use between two mastery points.")
    public int masteryIntervalSeconds = 30;
  }

  /**
   * If the leap starts when the chant ends, 10 cast ticks plus 14 leap ticks put the landing 24
   * ticks (1.2 seconds) after the cast begins. Per the splash comment, the shockwave strikes every
   * other enemy, which leaves out the target of the fist.
   */
  public static class ShadowDragonCrash extends ManasSubConfig {
    @Comment("Chant time in ticks.")
    public int castTicks = 10;

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 15000D;

    @Comment("Cooldown in seconds.")
    public int cooldown = 12;

    @Comment("The range to the looked-at target in blocks.")
    public double range = 20D;

    @Comment("Ticks the leap takes to come down on the target.")
    public int leapTicks = 14;

    @Comment("Peak height of the leap in blocks.")
    public double leapHeight = 4D;

    @Comment("The damage of the fist on the target.")
    public float damage = 230F;

    @Comment("The damage of the fist on the target when mastered.")
    public float masteredDamage = 345F;

    @Comment("The radius of the shockwave around the landing in blocks.")
    public double splashRadius = 3D;

    @Comment("The damage of the shockwave to every other enemy in it.")
    public float splashDamage = 80F;

    @Comment("The damage of the shockwave when mastered.")
    public float masteredSplashDamage = 120F;

    @Comment("The push of the shockwave.")
    public double knockback = 1.0D;
  }

  public static class ShadowDragonForce extends ManasSubConfig {
    @Comment("Magicules spent to turn Dragon Force on.")
    public double activationCost = 30000D;

    @Comment("Magicules drained per second while Dragon Force is on.")
    public double magiculePerSecond = 250D;

    /**
     * By its comment, 1.4 scales Shadow Dragon Slayer spell damage while Dragon Force is on, so a
     * 230 fist would deal 322.
     */
    @Comment("Damage multiplier on Shadow Dragon Slayer spells while Dragon Force is on.")
    public float damageMultiplier = 1.4F;

    @Comment("Seconds of use between two mastery points.")
    public int masteryIntervalSeconds = 30;
  }

  /**
   * If each of the 4 clones strikes once, strikes fall at ticks 12, 20, 28 and 36, for 400 base
   * damage before the 320-damage final strike.
   */
  public static class SacredGrief extends ManasSubConfig {
    @Comment("Chant time in ticks.")
    public int castTicks = 40;

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 75000D;

    @Comment("Cooldown in seconds.")
    public int cooldown = 60;

    @Comment("The range to the looked-at target in blocks.")
    public double range = 24D;

    @Comment("Shadow clones that rise around the target.")
    public int clones = 4;

    @Comment("The distance the clones rise from the target in blocks.")
    public double ringRadius = 2.6D;

    @Comment("Ticks before the first clone strikes.")
    public int firstStrikeTicks = 12;

    @Comment("Ticks between two clone strikes.")
    public int strikeIntervalTicks = 8;

    @Comment("The damage of each clone strike.")
    public float cloneDamage = 100F;

    @Comment("The damage of each clone strike when mastered.")
    public float masteredCloneDamage = 150F;

    @Comment("The damage of the final strike once the clones merge back.")
    public float finalDamage = 320F;

    @Comment("The damage of the final strike when mastered.")
    public float masteredFinalDamage = 480F;

    @Comment("The push of the final strike. Bosses are never moved.")
    public double finalKnockback = 1.5D;
  }

  /**
   * Minecraft light levels run from 0 to 15, so a limit of 4 counts only dark places. At 300 per
   * second, a minute in darkness restores 18000 magicules.
   */
  public static class Appetite extends ManasSubConfig {
    @Comment("Whether a caster who knows Shadow Dragon's Appetite regenerates magicules in darkness.")
    public boolean enabled = true;

    @Comment("The highest combined light level that still counts as darkness.")
    public int maxLight = 4;

    @Comment("Magicules regenerated per second in darkness.")
    public double magiculePerSecond = 300D;
  }
}
