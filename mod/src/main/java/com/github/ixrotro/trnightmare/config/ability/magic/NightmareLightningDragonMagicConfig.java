/*
 * Holds the tunable numbers for seven lightning dragon spells, the Appetite gimmick and a General
 * block. Each is a nested ManasSubConfig held in a public field of the outer ManasConfig, with
 * field initializers as defaults. Readers go through get(), which returns the ConfigRegistry
 * instance or else one shared default-built instance. DragonForce fields are bonuses and
 * multipliers on top of other spells' values, such as the chain range and chain targets set in
 * Roar, so tune those sub-configs together.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Configuration of Lightning Dragon Magic.
 *
 * <p>Roar, Jaw, Lightning Body, Heavenly Halberd, Raging Bolt, Dragon Force
 * and Roaring Thunder, plus the Appetite gimmick and the shared scaling.</p>
 */
public class NightmareLightningDragonMagicConfig extends ManasConfig {
  @Override
  public String getFileName() {
    // The lightning_dragon segment keeps this config apart from the holy and lava configs under
    // the same prefix.
    return "nightmare/ability/magic/lightning_dragon";
  }

  /**
   * Reads the registered config, or the built-in defaults when none is
   * registered.
   */
  public static NightmareLightningDragonMagicConfig get() {
    // The registered object is returned when there is one; otherwise the default held by Fallback
    // is returned.
    NightmareLightningDragonMagicConfig config =
        ConfigRegistry.getConfig(NightmareLightningDragonMagicConfig.class);
    return config != null ? config : Fallback.INSTANCE;
  }

  /**
   * Built on first use only: the JVM runs this initializer once, so all null lookups share one
   * object.
   */
  private static final class Fallback {
    private static final NightmareLightningDragonMagicConfig INSTANCE =
        new NightmareLightningDragonMagicConfig();
  }

  public General General = new General();
  public Roar Roar = new Roar();
  public Jaw Jaw = new Jaw();
  public LightningBody LightningBody = new LightningBody();
  public HeavenlyHalberd HeavenlyHalberd = new HeavenlyHalberd();
  public RagingBolt RagingBolt = new RagingBolt();
  public DragonForce DragonForce = new DragonForce();
  public RoaringThunder RoaringThunder = new RoaringThunder();
  public Appetite Appetite = new Appetite();

  public static class General extends ManasSubConfig {

    /**
     * A mastered Roar's 250 beam damage becomes 375, and each 125 chain jump becomes 187.5.
     */
    @Comment("Damage multiplier for every Lightning Dragon Slayer spell once that spell is mastered.")
    public float masteredDamageMultiplier = 1.5f;
  }

  public static class Roar extends ManasSubConfig {

    @Comment("Chant time in ticks.")
    public int castTicks = 10;

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 14000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 10;

    /**
     * The beam stops at walls, so it can be shorter than 25 blocks; hitRadius widens it on every
     * side.
     */
    @Comment("The length of the beam in blocks. It stops at walls.")
    public double range = 25.0;

    @Comment("Extra reach around the beam that counts as a hit, in blocks.")
    public double hitRadius = 1.0;

    @Comment("Total damage to every enemy on the beam.")
    public float damage = 250f;

    @Comment("How far the lightning jumps from one enemy to the next, in blocks.")
    public double chainRange = 6.0;

    /**
     * With Dragon Force awake, the chain reaches 6 + 4 = 10 blocks and 2 + 1 = 3 further enemies,
     * per the DragonForce bonuses.
     */
    @Comment("Enemies the lightning jumps to after the last enemy on the beam.")
    public int chainTargets = 2;

    @Comment("Total damage of each jump.")
    public float chainDamage = 125f;

    @Comment("Ticks the beam stays visible.")
    public int beamTicks = 12;
  }

  public static class Jaw extends ManasSubConfig {

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 1300.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 3;

    @Comment("The reach of the hammer blow in blocks.")
    public double reach = 4.5;

    @Comment("Total damage of the hammer blow.")
    public float damage = 110f;

    @Comment("Ticks the struck enemy is paralysed.")
    public int stunTicks = 20;

    /**
     * Bosses get a separate, shorter stun: 6 ticks against 20 for other enemies.
     */
    @Comment("Ticks a struck boss is paralysed.")
    public int bossStunTicks = 6;
  }

  public static class LightningBody extends ManasSubConfig {

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 9000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 8;

    @Comment("The longest dash in blocks. The dash stops before walls.")
    public double distance = 20.0;

    /**
     * The 20-block dash over 4 ticks moves at 5 blocks per tick.
     */
    @Comment("Ticks the dash takes.")
    public int travelTicks = 4;

    @Comment("Extra reach around the caster that counts as a hit, in blocks.")
    public double hitRadius = 1.2;

    @Comment("Total damage to every enemy on the path.")
    public float damage = 90f;

    @Comment("Ticks after the dash during which the caster takes no fall damage.")
    public int noFallTicks = 40;
  }

  public static class HeavenlyHalberd extends ManasSubConfig {

    @Comment("Chant time in ticks.")
    public int castTicks = 10;

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 16000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 10;

    /**
     * At 2.5 blocks per tick, the halberd covers its 40-block range in 16 ticks.
     */
    @Comment("Travel speed of the halberd in blocks per tick.")
    public double speed = 2.5;

    @Comment("Maximum travel distance in blocks.")
    public double range = 40.0;

    @Comment("Extra reach around the halberd that counts as a hit, in blocks.")
    public double hitRadius = 0.9;

    @Comment("Total damage to every enemy the halberd pierces.")
    public float damage = 260f;
  }

  public static class RagingBolt extends ManasSubConfig {

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 18000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 12;

    @Comment("The range at which a target can be marked, in blocks.")
    public double range = 32.0;

    @Comment("Ticks between the mark and the strike.")
    public int delayTicks = 30;

    @Comment("Total damage to the marked target.")
    public float damage = 300f;

    @Comment("The radius of the splash around the strike in blocks.")
    public double splashRadius = 3.0;

    /**
     * "Every other enemy" leaves out the marked target, so it takes the 300 strike without the 80
     * splash on top.
     */
    @Comment("Total damage of the splash to every other enemy inside it.")
    public float splashDamage = 80f;
  }

  public static class DragonForce extends ManasSubConfig {

    /**
     * Awakening costs a lump sum and then a steady drain: one minute awake spends 30000 + 60 × 250
     * = 45000 magicules.
     */
    @Comment("Magicules spent to awaken Dragon Force.")
    public double activationCost = 30000.0;

    @Comment("Magicules drained per second while Dragon Force is awake.")
    public double magiculePerSecond = 250.0;

    /**
     * This 1.4 and the 1.5 mastery multiplier in General are separate fields, and this class does
     * not say how they combine.
     */
    @Comment("Damage multiplier for Lightning Dragon Slayer spells while Dragon Force is awake.")
    public float damageMultiplier = 1.4f;

    @Comment("Movement speed bonus while Dragon Force is awake. 0.2 is +20%.")
    public double speedBonus = 0.2;

    @Comment("Extra blocks every lightning jump reaches while Dragon Force is awake.")
    public double chainRangeBonus = 4.0;

    @Comment("Extra enemies the lightning jumps to while Dragon Force is awake.")
    public int chainTargetBonus = 1;

    /**
     * At 30 seconds per point, a minute awake earns 2 mastery points.
     */
    @Comment("Seconds awake between two mastery points.")
    public int masteryIntervalSeconds = 30;
  }

  public static class RoaringThunder extends ManasSubConfig {

    @Comment("Chant time in ticks.")
    public int castTicks = 40;

    @Comment("Magicule cost to cast.")
    public double magiculeCost = 78000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 60;

    /**
     * Reach only picks the centre; the size of the dome comes from radius below.
     */
    @Comment("The reach at which the fist picks its target, in blocks. Without a target the dome lands in front of the caster.")
    public double reach = 6.0;

    @Comment("The radius of the lightning dome in blocks.")
    public double radius = 8.0;

    @Comment("Ticks between the fist slam and the dome crashing down.")
    public int delayTicks = 10;

    /**
     * The centre target takes 750, two and a half times the 300 that every other enemy in the dome
     * takes.
     */
    @Comment("Total damage to the target at the centre.")
    public float centerDamage = 750f;

    @Comment("Total damage to every other enemy inside the dome.")
    public float damage = 300f;

    @Comment("The knockback of the dome.")
    public double knockback = 0.8;
  }

  public static class Appetite extends ManasSubConfig {

    @Comment("Whether a caster who knows Lightning Dragon's Appetite feeds on lightning.")
    public boolean enabled = true;

    @Comment("Magicules restored when struck by lightning.")
    public double magiculePerStrike = 5000.0;

    /**
     * One rod yields at most 1500 magicules per 30 seconds, or 3000 a minute, while a single
     * lightning strike gives 5000.
     */
    @Comment("Magicules restored by draining a lightning rod with a sneaking right click.")
    public double magiculePerRod = 1500.0;

    @Comment("Seconds before the same lightning rod can be drained again.")
    public int rodCooldownSeconds = 30;

    @Comment("Whether a caster who knows Lightning Dragon's Appetite takes no lightning damage, including the lightning share of split magic.")
    public boolean lightningImmunity = true;
  }
}
