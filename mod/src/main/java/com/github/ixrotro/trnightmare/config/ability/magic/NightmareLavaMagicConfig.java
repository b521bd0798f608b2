/*
 * Holds the tunable numbers for six lava spells and a General block of shared scaling. Each is a
 * nested ManasSubConfig held in a public field of the outer ManasConfig, with field initializers
 * as defaults. Readers go through the static get(), which asks ConfigRegistry for the registered
 * instance and otherwise returns one shared default-built instance. Time units are mixed: casts,
 * durations and rise or fall timings are in ticks, while cooldowns, burns and the mastery interval
 * are in seconds, as each annotation states.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Configuration of Lava Magic.
 *
 * <p>Magma Fist, Lava Flow, Lava Pool, Magma Armor, Meteor Volcano and
 * Great Eruption, plus the shared scaling.</p>
 */
public class NightmareLavaMagicConfig extends ManasConfig {
  @Override
  public String getFileName() {
    // The last segment, lava, keeps this config apart from the holy and lightning dragon configs
    // under the same prefix.
    return "nightmare/ability/magic/lava";
  }

  /**
   * Reads the registered config, or the built-in defaults when none is
   * registered.
   */
  public static NightmareLavaMagicConfig get() {
    // Only a null lookup falls through to the fallback, and the fallback object is never null, so
    // get() never returns null.
    NightmareLavaMagicConfig config =
        ConfigRegistry.getConfig(NightmareLavaMagicConfig.class);
    return config != null ? config : Fallback.INSTANCE;
  }

  /**
   * Holder class: the JVM runs its initializer once, on the first null lookup. The default object
   * is built only when needed, and every later null lookup returns that same object, including any
   * changes made to it.
   */
  private static final class Fallback {
    private static final NightmareLavaMagicConfig INSTANCE =
        new NightmareLavaMagicConfig();
  }

  public General General = new General();
  public MagmaFist MagmaFist = new MagmaFist();
  public LavaFlow LavaFlow = new LavaFlow();
  public LavaPool LavaPool = new LavaPool();
  public MagmaArmor MagmaArmor = new MagmaArmor();
  public MeteorVolcano MeteorVolcano = new MeteorVolcano();
  public GreatEruption GreatEruption = new GreatEruption();

  public static class General extends ManasSubConfig {

    /**
     * Applied to a mastered spell's own figures: a mastered Magma Fist's 81 direct damage becomes
     * 121.5, and its 33.75 splash becomes 50.625.
     */
    @Comment("Damage multiplier for every Lava Magic spell once that spell is mastered.")
    public float masteredDamageMultiplier = 1.5f;

    /**
     * Splits each hit rather than adding to it: Great Eruption's 400 at 0.3 is 120 fire and 280
     * magic damage.
     */
    @Comment("Share of every Lava Magic hit dealt as fire element damage. The rest is plain magic damage. 0.3 means 30% fire, 70% magic.")
    public float elementShare = 0.3f;
  }

  public static class MagmaFist extends ManasSubConfig {

    @Comment("Cast time in ticks.")
    public int castTicks = 10;

    @Comment("Magicule cost.")
    public double magiculeCost = 1000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 4;

    /**
     * At 1.6 blocks per tick, the fist covers its 32-block range in 20 ticks.
     */
    @Comment("Travel speed of the fist in blocks per tick.")
    public double speed = 1.6;

    @Comment("Maximum travel distance in blocks.")
    public double range = 32.0;

    @Comment("Extra reach around the fist that counts as a direct hit, in blocks.")
    public double hitRadius = 0.8;

    @Comment("Total damage to the enemy struck directly.")
    public float damage = 81f;

    @Comment("Seconds the struck enemy burns.")
    public float burnSeconds = 4f;

    @Comment("Radius of the molten splash on impact, in blocks.")
    public double splashRadius = 2.5;

    @Comment("Total damage of the splash to every other enemy inside it.")
    public float splashDamage = 33.75f;

    @Comment("Knockback of the direct hit. Entities tagged no_forced_move are never moved.")
    public double knockback = 0.8;
  }

  public static class LavaFlow extends ManasSubConfig {

    @Comment("Chant time in ticks.")
    public int castTicks = 20;

    @Comment("Magicule cost.")
    public double magiculeCost = 14000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 15;

    @Comment("Width of the wave in blocks.")
    public double width = 5.0;

    /**
     * The wave moves at length over durationTicks, 16 / 30 ≈ 0.53 blocks per tick, which is close
     * to the 0.55 push below.
     */
    @Comment("How far the wave rolls, in blocks.")
    public double length = 16.0;

    @Comment("How long the wave takes to roll its full length, in ticks.")
    public int durationTicks = 30;

    @Comment("Total damage to each enemy the wave passes. Each enemy is hit once.")
    public float damage = 72.5f;

    @Comment("Seconds every enemy hit burns.")
    public float burnSeconds = 5f;

    @Comment("How hard the wave carries enemies along, in blocks per tick. Entities tagged no_forced_move are never moved.")
    public double pushStrength = 0.55;
  }

  public static class LavaPool extends ManasSubConfig {

    @Comment("Chant time in ticks.")
    public int castTicks = 20;

    @Comment("Magicule cost.")
    public double magiculeCost = 12000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 20;

    @Comment("How far away the pool can be centred, in blocks.")
    public double aimRange = 24.0;

    @Comment("Radius of the pool in blocks.")
    public double radius = 6.0;

    @Comment("How long the pool lasts, in ticks.")
    public int durationTicks = 200;

    /**
     * Changing this also changes the pool left by Great Eruption, which has its own radius and
     * duration but no damage field.
     */
    @Comment("Total damage per second to every enemy standing in the pool. Also used by the pool Great Eruption leaves behind.")
    public float damagePerSecond = 29f;

    @Comment("Seconds an enemy in the pool burns, refreshed every second.")
    public float burnSeconds = 3f;

    /**
     * Zero-based: 0 is Slowness I.
     */
    @Comment("Slowness amplifier inside the pool. 1 means Slowness II.")
    public int slownessAmplifier = 1;
  }

  public static class MagmaArmor extends ManasSubConfig {

    @Comment("Magicules drained every second while the armor is on. The armor drops when the caster runs dry.")
    public double magiculePerSecond = 60.0;

    @Comment("Total damage dealt back to anyone who strikes the caster in melee.")
    public float retaliationDamage = 21.75f;

    @Comment("Seconds a melee attacker burns.")
    public float retaliationBurnSeconds = 3f;

    /**
     * A share of the hit, so at 0.3 a 20-damage melee hit gains a 6-damage lava hit.
     */
    @Comment("Extra lava hit added to the caster's melee hits, as a share of the hit. 0.3 means +30%.")
    public float meleeBonus = 0.3f;

    @Comment("Seconds a target struck by the caster in melee burns.")
    public float meleeBurnSeconds = 4f;

    @Comment("Whether the caster takes no fire or lava damage while the armor is on.")
    public boolean fireImmunity = true;

    /**
     * 0 is a switch, not a zero-length interval: it turns the mastery gain off.
     */
    @Comment("Seconds of wearing the armor per mastery point. 0 disables mastery from wearing it.")
    public int masteryIntervalSeconds = 30;
  }

  public static class MeteorVolcano extends ManasSubConfig {

    @Comment("Chant time in ticks.")
    public int castTicks = 50;

    @Comment("Magicule cost.")
    public double magiculeCost = 52500.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 60;

    @Comment("How far away the barrage can be centred, in blocks.")
    public double aimRange = 32.0;

    @Comment("Radius of the area the fists rain onto, in blocks.")
    public double radius = 12.0;

    @Comment("Number of magma fists in the barrage.")
    public int fistCount = 24;

    @Comment("Ticks the fists spend erupting skyward before the first one falls.")
    public int riseTicks = 20;

    /**
     * After the 20 rise ticks, 24 fists landing over 60 ticks average one every 2.5 ticks.
     */
    @Comment("Ticks over which all fists land.")
    public int rainTicks = 60;

    @Comment("Ticks each fist takes to fall from the sky.")
    public int fallTicks = 12;

    @Comment("Total damage of each fist impact.")
    public float damage = 64f;

    @Comment("Radius of each fist impact, in blocks.")
    public double impactRadius = 2.5;

    /**
     * Caps one enemy's share of the barrage: at 6 hits of 64, it takes at most 384 before mastery
     * scaling, however many fists land near it.
     */
    @Comment("Most fist impacts that can damage the same enemy in one cast.")
    public int maxHitsPerTarget = 6;

    @Comment("Seconds an enemy hit by a fist burns.")
    public float burnSeconds = 3f;

    /**
     * 0.4 of 24 fists is 9.6, which is not a whole count.
     */
    @Comment("Share of fists aimed at enemies in the area instead of random spots. 0 to 1.")
    public double seekShare = 0.4;
  }

  public static class GreatEruption extends ManasSubConfig {

    @Comment("Chant time in ticks.")
    public int castTicks = 60;

    @Comment("Magicule cost.")
    public double magiculeCost = 77000.0;

    @Comment("Cooldown in seconds.")
    public int cooldown = 90;

    @Comment("How far away the eruption can be centred, in blocks.")
    public double aimRange = 32.0;

    @Comment("Ticks the ground rumbles and glows before it erupts.")
    public int warningTicks = 12;

    @Comment("Radius of the magma pillar, in blocks.")
    public double radius = 6.0;

    @Comment("Height of the magma pillar, in blocks. Enemies up to this high are hit.")
    public double pillarHeight = 14.0;

    @Comment("Total damage of the eruption.")
    public float damage = 400f;

    @Comment("Upward launch of the eruption. Entities tagged no_forced_move are never moved.")
    public double knockUp = 1.2;

    @Comment("Seconds every enemy hit burns.")
    public float burnSeconds = 6f;

    /**
     * The default 8 is wider than the 6-block pillar. The pool's damage per second comes from
     * LavaPool.damagePerSecond.
     */
    @Comment("Radius of the lava pool left behind, in blocks. 0 leaves no pool.")
    public double poolRadius = 8.0;

    @Comment("How long the lava pool left behind lasts, in ticks.")
    public int poolDurationTicks = 160;
  }
}
