/*
 * Holds the tunable numbers for the Requip Magic spells and for The Knight's armour forms, stored
 * under the path returned by getFileName. Callers read it through get(), which returns the
 * instance ConfigRegistry holds, or a default-built instance when the registry has none, so
 * callers never receive null. Each spell has its own ManasSubConfig group held in a public field.
 * The twelve armour forms all use the shared Form type and differ only in the positional values
 * passed to its constructor.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareRequipMagicConfig extends SplitSkillConfig {
  @Override
  public String getFileName() {
    return "nightmare/ability/magic/requip";
  }

  /**
   * Returns the registered instance when there is one and otherwise the shared Fallback instance,
   * which carries only the field defaults below.
   */
  public static NightmareRequipMagicConfig get() {
    NightmareRequipMagicConfig config = ConfigRegistry.getConfig(NightmareRequipMagicConfig.class);
    return config != null ? config : Fallback.INSTANCE;
  }

  /**
   * Holder class: the JVM initialises it, and so builds the default instance, only on the first
   * call that takes the fallback branch. Class initialisation makes that build happen once, even
   * when several callers arrive at the same time.
   */
  private static final class Fallback {
    private static final NightmareRequipMagicConfig INSTANCE = new NightmareRequipMagicConfig();
  }

  /**
   * Each field has the same name as its nested type. Where a name is used as a value it means the
   * field, and after new it means the nested class.
   */
  public General General = new General();

  public Requip Requip = new Requip();

  public HeavensWheel HeavensWheel = new HeavensWheel();

  public Blumenblatt Blumenblatt = new Blumenblatt();

  public TheKnight TheKnight = new TheKnight();

  public WeaponScaling WeaponScaling = new WeaponScaling();

  public TitaniasResolve TitaniasResolve = new TitaniasResolve();

  /**
   * The constructor arguments are positional and follow the order of Form's fields, so here
   * unlockMastery is 0, sturdiness 1.5, enterCost 800, upkeepPerSecond 1500, incomingDamage 1.00,
   * outgoingDamage 1.10, armor 6, toughness 2, knockbackResistance 0, attackSpeed 0, movementSpeed
   * 0, artDamage 95, artCooldown 10, artCost 9000, artRange 10, artRadius 4, artCount 6,
   * artDuration 0 and artCastTicks 0. Swapping two neighbours of the same type still compiles.
   */
  public Form FormHeavensWheel = new Form(
      0D, 1.5D, 800D, 1500D, 1.00F, 1.10F, 6D, 2D, 0D, 0D, 0D,
      95F, 10, 9000D, 10D, 4D, 6, 0, 0);

  public Form FormFlight = new Form(
      0D, 0.9D, 600D, 1000D, 1.05F, 1.00F, 2D, 0D, 0D, 0.25D, 0.60D,
      70F, 8, 4000D, 12D, 2.5D, 3, 0, 0);

  /**
   * Among the defaults, only this form and Clear Heart set a nonzero artDuration (120 and 24
   * ticks). The movement speed of -0.30 means 30% slower while this form is worn.
   */
  public Form FormAdamantine = new Form(
      0D, 4.0D, 1000D, 2000D, 0.55F, 0.80F, 20D, 8D, 1.0D, 0D, -0.30D,
      0F, 18, 6000D, 0D, 0D, 0, 120, 0);

  public Form FormFlameEmpress = new Form(
      0.10D, 2.0D, 1200D, 2500D, 0.95F, 1.15F, 8D, 2D, 0D, 0D, 0D,
      150F, 8, 9000D, 22D, 2.5D, 1, 0, 0);

  public Form FormLightningEmpress = new Form(
      0.10D, 1.6D, 1200D, 2500D, 1.00F, 1.20F, 6D, 2D, 0D, 0.10D, 0.15D,
      180F, 9, 11000D, 36D, 10D, 5, 0, 0);

  public Form FormBlackWing = new Form(
      0.30D, 1.2D, 2000D, 4000D, 1.00F, 1.40F, 4D, 2D, 0D, 0.15D, 0.10D,
      220F, 10, 16000D, 24D, 2.5D, 2, 0, 0);

  public Form FormPurgatory = new Form(
      0.50D, 3.0D, 2500D, 5000D, 0.80F, 1.25F, 14D, 5D, 0.6D, -0.20D, -0.15D,
      260F, 14, 18000D, 0D, 8D, 1, 0, 0);

  public Form FormClearHeart = new Form(
      0.70D, 0.5D, 1500D, 3000D, 1.50F, 1.85F, 0D, 0D, 0D, 0.30D, 0.25D,
      350F, 8, 12000D, 8D, 0D, 1, 24, 0);

  /**
   * This form has the highest unlock threshold (1.00, full mastery) and by far the largest enter
   * and upkeep costs. Its last argument, 40, is the art's chant time: two seconds at 20 ticks per
   * second.
   */
  public Form FormNakagami = new Form(
      1.00D, 2.5D, 20000D, 25000D, 0.85F, 1.75F, 12D, 4D, 0.4D, 0.10D, 0.10D,
      900F, 45, 200000D, 48D, 3D, 1, 0, 40);

  public Form FormFairyFarewell = new Form(
      0.85D, 3.5D, 8000D, 10000D, 0.70F, 1.30F, 12D, 5D, 0.5D, 0D, -0.05D,
      320F, 16, 30000D, 9D, 0D, 0, 0, 10);

  public Form FormAtaraxia = new Form(
      0.95D, 2.0D, 12000D, 15000D, 0.80F, 1.50F, 6D, 2D, 0.2D, 0.15D, 0.10D,
      550F, 24, 80000D, 28D, 3D, 8, 0, 16);

  public Form FormGiant = new Form(
      0.60D, 3.5D, 2000D, 4000D, 0.75F, 1.35F, 14D, 5D, 0.7D, -0.10D, -0.10D,
      280F, 14, 20000D, 40D, 5D, 1, 0, 12);

  /**
   * This multiplier covers every spell in this config rather than one spell; by its comment, 1.5
   * turns a 40-damage blade hit into 60 once that spell is mastered.
   */
  public static class General extends ManasSubConfig {
    @Comment("Damage multiplier for every Requip Magic spell once that spell is mastered.")
    public float masteredDamageMultiplier = 1.5F;
  }

  public static class Requip extends ManasSubConfig {
    @Comment("Magicule cost of each swap. Storing gear into a loadout while sneaking is free.")
    public double magiculeCost = 200D;

    /**
     * The value is in whole seconds, so 1 means 20 ticks.
     */
    @Comment("Cooldown in seconds after a swap, applied to all three loadouts.")
    public int cooldown = 1;

    @Comment("If true, a creative-mode player may swap cursed-of-binding armour out of its slot, " +
        "matching vanilla.")
    public boolean creativeIgnoresBinding = true;
  }

  /**
   * If one sword launches per interval, 10 swords at 10-tick spacing are gone after about 100
   * ticks (5 seconds), well inside the 10-second duration. More than
   * durationSeconds*20/fireIntervalTicks swords (20 at these values) would leave some to fade
   * unfired.
   */
  public static class HeavensWheel extends ManasSubConfig {
    @Comment("Cast time in ticks.")
    public int castTicks = 20;

    @Comment("Magicule cost.")
    public double magiculeCost = 16000D;

    @Comment("Cooldown in seconds, counted from the cast.")
    public int cooldown = 20;

    @Comment("Number of spectral swords in the wheel.")
    public int swords = 10;

    @Comment("How long the wheel lasts in seconds before any unfired swords fade.")
    public int durationSeconds = 10;

    @Comment("Ticks between automatic sword launches.")
    public int fireIntervalTicks = 10;

    @Comment("Range in blocks for the look target and the nearest-enemy fallback.")
    public double range = 20D;

    @Comment("Damage of each sword.")
    public float damage = 54.38F;

    @Comment("Flight speed of a launched sword in blocks per tick.")
    public double swordSpeed = 1.5D;

    @Comment("Radius of the wheel behind the caster in blocks. Visual and launch origin only.")
    public double wheelRadius = 1.6D;
  }

  /**
   * 40 blades launched over 80 ticks come out about one every 2 ticks, and each then falls for 12
   * ticks, so the last lands around tick 92. maxHitsPerTarget of 8 limits one target to 320 base
   * damage from a single storm.
   */
  public static class Blumenblatt extends ManasSubConfig {
    @Comment("Chant time in ticks.")
    public int castTicks = 50;

    @Comment("Magicule cost.")
    public double magiculeCost = 52500D;

    @Comment("Cooldown in seconds.")
    public int cooldown = 60;

    @Comment("How far away the storm can be aimed, in blocks.")
    public double aimRange = 40D;

    @Comment("Radius of the storm in blocks.")
    public double radius = 10D;

    @Comment("Number of spectral blades in the storm.")
    public int blades = 40;

    @Comment("Ticks over which the blades are launched.")
    public int durationTicks = 80;

    @Comment("Ticks each blade takes to spiral down.")
    public int fallTicks = 12;

    @Comment("Height in blocks the blades fall from.")
    public double dropHeight = 14D;

    @Comment("Damage of each blade.")
    public float damage = 40F;

    @Comment("Horizontal radius in blocks around a blade's landing point that it strikes.")
    public double bladeHitRadius = 1.75D;

    @Comment("The most blades that can strike a single target in one storm.")
    public int maxHitsPerTarget = 8;

    @Comment("Chance from 0 to 1 that a blade aims at an enemy inside the storm instead of a " +
        "random point.")
    public double seekChance = 0.6D;
  }

  /**
   * Units are mixed in this group: swapCooldown, breakLockoutSeconds and reflexCooldownSeconds are
   * in seconds, while the Flash Change values are in ticks. A wheelFormBladeBonus of 1.5 raises 10
   * Heaven's Wheel swords to 15 and 40 Blumenblatt blades to 60.
   */
  public static class TheKnight extends ManasSubConfig {
    @Comment("Cooldown in seconds between changing armor. Dismissing has no cooldown.")
    public int swapCooldown = 1;

    @Comment("Ticks of full damage immunity from Flash Change when you change armor.")
    public int flashInvulnerableTicks = 10;

    @Comment("Multiplier on your next hit after a Flash Change.")
    public float flashBonus = 1.5F;

    @Comment("Ticks the Flash Change next-hit bonus waits for a hit before it fades.")
    public int flashBonusTicks = 60;

    @Comment("Ticks before Flash Change can trigger again.")
    public int flashCooldownTicks = 80;

    /**
     * At 0.02 per second, an emptied form needs 50 unworn seconds to refill a full bar.
     */
    @Comment("Durability a form regains per second while it isn't worn (0 to 1, where 1 is " +
        "a full bar).")
    public double durabilityRegenPerSecond = 0.02D;

    @Comment("Seconds a form stays locked after it shatters. It returns at full durability.")
    public int breakLockoutSeconds = 45;

    @Comment("Seconds between automatic Reflex Requip swaps.")
    public int reflexCooldownSeconds = 20;

    @Comment("Multiplier on Heaven's Wheel and Blumenblatt blade counts while wearing Heaven's Wheel.")
    public double wheelFormBladeBonus = 1.5D;
  }

  /**
   * At these values, a weapon with 10 attack damage adds 0.2 (+20%), and the 2.0 cap is reached at
   * 100 attack points.
   */
  public static class WeaponScaling extends ManasSubConfig {
    @Comment("Extra blade damage per point of attack damage on the weapon a blade copies " +
        "(0.02 = +2% per point).")
    public double perAttackPoint = 0.02D;

    @Comment("The most extra damage a weapon can add to a blade (2.0 = up to +200%).")
    public double maxBonus = 2.0D;
  }

  /**
   * At these values, two full bars spent give 400 + 2 × 180 = 760 damage. The 120-second form
   * lockout is shorter than the 300-second cooldown.
   */
  public static class TitaniasResolve extends ManasSubConfig {
    @Comment("Chant time in ticks.")
    public int castTicks = 30;

    @Comment("Magicule cost.")
    public double magiculeCost = 90000D;

    @Comment("Cooldown in seconds.")
    public int cooldown = 300;

    @Comment("Radius of the blast in blocks.")
    public double radius = 16D;

    @Comment("Base damage of the blast.")
    public float damage = 400F;

    @Comment("Extra damage per full durability bar spent across all forms.")
    public float damagePerBar = 180F;

    @Comment("Seconds every form stays locked after using it.")
    public int lockoutSeconds = 120;
  }

  /**
   * Holds one armour form's stats and its Armor Art. The no-argument constructor leaves every
   * field at zero, so incomingDamage and outgoingDamage read as 0 rather than a neutral 1.
   */
  public static class Form extends ManasSubConfig {
    @Comment("Share of The Knight's mastery needed to unlock this form (0 to 1; 1 means " +
        "fully mastered).")
    public double unlockMastery;

    /**
     * With 20 max health, a sturdiness of 1.5 absorbs 30 damage and 4.0 absorbs 80.
     */
    @Comment("How many times your max health this form can absorb before it shatters.")
    public double sturdiness;

    @Comment("Magicule cost to change into this form.")
    public double enterCost;

    @Comment("Magicule upkeep per second while worn.")
    public double upkeepPerSecond;

    /**
     * A value below 1 cuts damage taken: Adamantine's 0.55 turns a 100-damage hit into 55.
     */
    @Comment("Multiplier on damage you take while worn.")
    public float incomingDamage;

    @Comment("Multiplier on damage you deal while worn.")
    public float outgoingDamage;

    @Comment("Armor added while worn.")
    public double armor;

    @Comment("Armor toughness added while worn.")
    public double toughness;

    @Comment("Knockback resistance added while worn (0 to 1).")
    public double knockbackResistance;

    /**
     * These changes can be negative: Purgatory's -0.20 means attacks 20% slower.
     */
    @Comment("Attack speed change while worn (0.25 = +25%).")
    public double attackSpeed;

    @Comment("Movement speed change while worn (0.25 = +25%).")
    public double movementSpeed;

    @Comment("Damage of this form's Armor Art.")
    public float artDamage;

    @Comment("Cooldown of this form's Armor Art in seconds. Each form has its own.")
    public int artCooldown;

    @Comment("Magicule cost of this form's Armor Art.")
    public double artCost;

    @Comment("Reach of this form's Armor Art in blocks.")
    public double artRange;

    @Comment("Width or radius of this form's Armor Art in blocks.")
    public double artRadius;

    @Comment("Hits, targets or charges of this form's Armor Art.")
    public int artCount;

    @Comment("Ticks this form's Armor Art stays active, for arts that last (the barrier and the counter stance).")
    public int artDuration;

    @Comment("Chant time of this form's Armor Art in ticks.")
    public int artCastTicks;

    public Form() {
    }

    /**
     * The constructor copies each argument straight into the field of the same name, with no range
     * check, so values such as a knockbackResistance above 1 are stored as given.
     */
    public Form(double unlockMastery, double sturdiness, double enterCost, double upkeepPerSecond,
        float incomingDamage, float outgoingDamage, double armor, double toughness,
        double knockbackResistance, double attackSpeed, double movementSpeed,
        float artDamage, int artCooldown, double artCost, double artRange,
        double artRadius, int artCount, int artDuration, int artCastTicks) {
      this.unlockMastery = unlockMastery;
      this.sturdiness = sturdiness;
      this.enterCost = enterCost;
      this.upkeepPerSecond = upkeepPerSecond;
      this.incomingDamage = incomingDamage;
      this.outgoingDamage = outgoingDamage;
      this.armor = armor;
      this.toughness = toughness;
      this.knockbackResistance = knockbackResistance;
      this.attackSpeed = attackSpeed;
      this.movementSpeed = movementSpeed;
      this.artDamage = artDamage;
      this.artCooldown = artCooldown;
      this.artCost = artCost;
      this.artRange = artRange;
      this.artRadius = artRadius;
      this.artCount = artCount;
      this.artDuration = artDuration;
      this.artCastTicks = artCastTicks;
    }
  }
}
