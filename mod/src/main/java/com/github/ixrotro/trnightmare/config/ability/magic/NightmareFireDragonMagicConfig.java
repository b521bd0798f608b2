/*
 * Holds the tunable values for the Fire Dragon Slayer spells as one ManasConfig whose settings are
 * grouped into nine ManasSubConfig objects: one per spell plus a General group. Each setting is a
 * public field whose initializer is its default and whose @Comment text describes it. Callers read
 * the values through get(). It returns the instance held by ConfigRegistry when there is one, and
 * otherwise a shared instance built with the defaults, so it never returns null. Time settings mix
 * units: chant, dash, pulse and sweep times are in ticks, while cooldowns are in seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareFireDragonMagicConfig extends ManasConfig {
   // Default values, used while no registered config is available.
   private static final class Fallback {
      /**
       * The JVM initializes the nested Fallback class only the first time get() reaches this
       * field, so this instance is built only when the registry has no config. After that, every
       * such call returns the same object, so writing to its fields would change the defaults seen
       * by all later fallback callers.
       */
      private static final NightmareFireDragonMagicConfig INSTANCE = new NightmareFireDragonMagicConfig();
   }
   @Override
   public String getFileName() {
      // Relative name of this config, next to the plain fire config's
      // nightmare/ability/magic/fire. Both configs have groups named BrilliantFlame and
      // CrimsonLotus, but these are separate types with their own defaults.
      return "nightmare/ability/magic/fire_dragon";
   }

   public static NightmareFireDragonMagicConfig get() {
      // The registry is queried by class on every call rather than cached, so callers see whatever
      // instance it holds at that moment.
      NightmareFireDragonMagicConfig config = ConfigRegistry.getConfig(NightmareFireDragonMagicConfig.class);
      // When the registry has no instance, this falls back to the defaults, so callers need no
      // null check.
      return config != null ? config : Fallback.INSTANCE;
   }

   /**
    * One group instance is created with the config. Each field is named after its nested class,
    * and each group's defaults come from that class's field initializers.
    */
   public NightmareFireDragonMagicConfig.General General = new NightmareFireDragonMagicConfig.General();
   public NightmareFireDragonMagicConfig.Roar Roar = new NightmareFireDragonMagicConfig.Roar();
   public NightmareFireDragonMagicConfig.IronFist IronFist = new NightmareFireDragonMagicConfig.IronFist();
   public NightmareFireDragonMagicConfig.WingAttack WingAttack = new NightmareFireDragonMagicConfig.WingAttack();
   public NightmareFireDragonMagicConfig.BrilliantFlame BrilliantFlame = new NightmareFireDragonMagicConfig.BrilliantFlame();
   public NightmareFireDragonMagicConfig.SwordHorn SwordHorn = new NightmareFireDragonMagicConfig.SwordHorn();
   public NightmareFireDragonMagicConfig.DragonForce DragonForce = new NightmareFireDragonMagicConfig.DragonForce();
   public NightmareFireDragonMagicConfig.CrimsonLotus CrimsonLotus = new NightmareFireDragonMagicConfig.CrimsonLotus();
   public NightmareFireDragonMagicConfig.Appetite Appetite = new NightmareFireDragonMagicConfig.Appetite();

   public static class Appetite extends ManasSubConfig {
      /**
       * At the standard 20 ticks per second, cooldownTicks 20 allows one bite a second. Eating
       * therefore restores up to 2000 magicules a second at the defaults, against 200 a second
       * from standing in fire.
       */
      @Comment({"Whether a caster who knows Fire Dragon's Appetite can eat fire to restore magicules."})
      public boolean enabled = true;
      @Comment({"Magicules restored by eating one fire charge, blaze powder or magma cream."})
      public double magiculePerItem = 2000.0D;
      @Comment({"Ticks between two bites."})
      public int cooldownTicks = 20;
      @Comment({"Magicules restored per second while standing in fire or lava."})
      public double magiculePerSecondInFire = 200.0D;
      @Comment({"Whether a caster who knows Fire Dragon's Appetite takes no fire damage, including the fire share of split magic."})
      public boolean fireImmunity = true;
   }

   public static class BrilliantFlame extends ManasSubConfig {
      /**
       * castTicks counts ticks while cooldown counts seconds, so the defaults mean a one-second
       * chant and a twelve-second wait.
       */
      @Comment({"Chant time in ticks."})
      public int castTicks = 20;
      @Comment({"Magicule cost to cast."})
      public double magiculeCost = 15000.0D;
      @Comment({"Cooldown in seconds."})
      public int cooldown = 12;
      /**
       * At 1.4 blocks per tick, the fireball needs about 29 ticks, roughly 1.4 seconds, to cover
       * its full 40-block range.
       */
      @Comment({"Travel speed of the fireball in blocks per tick."})
      public double speed = 1.4D;
      @Comment({"Maximum travel distance in blocks."})
      public double range = 40.0D;
      @Comment({"Extra reach around the fireball that counts as a direct hit, in blocks."})
      public double hitRadius = 1.0D;
      @Comment({"Total damage to the enemy struck directly."})
      public float damage = 220.0F;
      @Comment({"The radius of the explosion in blocks. It never breaks blocks."})
      public double explosionRadius = 5.0D;
      @Comment({"Total damage of the explosion to every other enemy inside it."})
      public float explosionDamage = 80.0F;
      @Comment({"Seconds the struck enemies burn."})
      public float burnSeconds = 5.0F;
      @Comment({"The knockback of the explosion."})
      public double knockback = 1.2D;
   }

   public static class CrimsonLotus extends ManasSubConfig {
      /**
       * By the defaults the blade lasts 20 ticks with a pulse every 4 ticks. Per the totalDamage
       * comment, each pulse deals a share of 700, unlike Roar, whose pulseDamage is dealt in full
       * by every pulse.
       */
      @Comment({"Chant time in ticks."})
      public int castTicks = 40;
      @Comment({"Magicule cost to cast."})
      public double magiculeCost = 75000.0D;
      @Comment({"Cooldown in seconds."})
      public int cooldown = 60;
      @Comment({"The length of the flame cone in blocks."})
      public double length = 16.0D;
      @Comment({"The full width of the flame cone in degrees."})
      public double coneDegrees = 50.0D;
      @Comment({"Ticks the flame blade lasts."})
      public int durationTicks = 20;
      @Comment({"Ticks between two damage pulses."})
      public int pulseTicks = 4;
      @Comment({"Total damage one enemy can take from the whole cast. It is split evenly across the pulses."})
      public float totalDamage = 700.0F;
      @Comment({"Seconds every enemy caught in the flames burns."})
      public float burnSeconds = 8.0F;
      @Comment({"The push of each pulse."})
      public double knockback = 0.3D;
   }

   public static class DragonForce extends ManasSubConfig {
      /**
       * At the defaults, the 0.75 cost multiplier turns a 15000-magicule Brilliant Flame into
       * 11250 while awake. The 250-per-second upkeep uses 7500 magicules over one 30-second
       * mastery interval.
       */
      @Comment({"Magicules spent to awaken Dragon Force."})
      public double activationCost = 30000.0D;
      @Comment({"Magicules drained per second while Dragon Force is awake."})
      public double magiculePerSecond = 250.0D;
      @Comment({"Damage multiplier for Fire Dragon Slayer spells while Dragon Force is awake."})
      public float damageMultiplier = 1.4F;
      @Comment({"Magicule cost multiplier for Fire Dragon Slayer spells while Dragon Force is awake."})
      public double costMultiplier = 0.75D;
      @Comment({"Knockback resistance granted while Dragon Force is awake. 1 is full immunity."})
      public double knockbackResistance = 1.0D;
      @Comment({"Seconds awake between two mastery points."})
      public int masteryIntervalSeconds = 30;
   }

   public static class General extends ManasSubConfig {
      @Comment({"Damage multiplier for every Fire Dragon Slayer spell once that spell is mastered."})
      public float masteredDamageMultiplier = 1.5F;
   }

   public static class IronFist extends ManasSubConfig {
      /**
       * This group has no castTicks field, unlike the chanted spells. The punch damage of 100 goes
       * to the struck enemy, and burstDamage 30 goes to others within 2.5 blocks of it.
       */
      @Comment({"Magicule cost to cast."})
      public double magiculeCost = 1200.0D;
      @Comment({"Cooldown in seconds."})
      public int cooldown = 3;
      @Comment({"The reach of the punch in blocks."})
      public double reach = 4.5D;
      @Comment({"Total damage of the punch."})
      public float damage = 100.0F;
      @Comment({"The radius of the fire burst around the struck enemy in blocks."})
      public double burstRadius = 2.5D;
      @Comment({"Total damage of the burst to every other enemy inside it."})
      public float burstDamage = 30.0F;
      @Comment({"Seconds the struck enemies burn."})
      public float burnSeconds = 3.0F;
      @Comment({"The knockback of the punch."})
      public double knockback = 0.9D;
   }

   public static class Roar extends ManasSubConfig {
      /**
       * With durationTicks 40 and pulseTicks 10, the breath spans four 10-tick pulse intervals.
       */
      @Comment({"Chant time in ticks."})
      public int castTicks = 10;
      @Comment({"Magicule cost to cast."})
      public double magiculeCost = 12000.0D;
      @Comment({"Cooldown in seconds."})
      public int cooldown = 10;
      @Comment({"The length of the breath cone in blocks."})
      public double length = 10.0D;
      @Comment({"The full width of the breath cone in degrees."})
      public double coneDegrees = 40.0D;
      @Comment({"Ticks the breath lasts."})
      public int durationTicks = 40;
      @Comment({"Ticks between two damage pulses."})
      public int pulseTicks = 10;
      @Comment({"Total damage of each pulse."})
      public float pulseDamage = 55.0F;
      @Comment({"Seconds every enemy caught in the breath burns."})
      public float burnSeconds = 5.0F;
      @Comment({"The push of each pulse. Entities tagged no_forced_move are never moved."})
      public double knockback = 0.25D;
   }

   public static class SwordHorn extends ManasSubConfig {
      /**
       * Covering the full 8 blocks in 6 ticks moves the caster about 1.33 blocks per tick. A dash
       * stopped by a wall covers less.
       */
      @Comment({"Magicule cost to cast."})
      public double magiculeCost = 10000.0D;
      @Comment({"Cooldown in seconds."})
      public int cooldown = 8;
      @Comment({"The longest dash in blocks. The dash stops before walls."})
      public double distance = 8.0D;
      @Comment({"Ticks the dash takes."})
      public int dashTicks = 6;
      @Comment({"Extra reach around the caster that counts as a hit, in blocks."})
      public double hitRadius = 0.9D;
      @Comment({"Total damage to the first enemy struck."})
      public float damage = 180.0F;
      @Comment({"Seconds the struck enemy burns."})
      public float burnSeconds = 4.0F;
      @Comment({"The push given to the carried enemy at the end of the dash."})
      public double releaseKnockback = 1.2D;
   }

   public static class WingAttack extends ManasSubConfig {
      /**
       * Sweeping the 160-degree arc over 6 ticks turns the whips about 26.7 degrees per tick.
       */
      @Comment({"Magicule cost to cast."})
      public double magiculeCost = 1400.0D;
      @Comment({"Cooldown in seconds."})
      public int cooldown = 4;
      @Comment({"The reach of the flame whips in blocks."})
      public double reach = 5.0D;
      @Comment({"The width of the swept arc in degrees."})
      public double arcDegrees = 160.0D;
      @Comment({"Ticks the whips take to sweep the arc."})
      public int sweepTicks = 6;
      @Comment({"Total damage of each whip."})
      public float damage = 70.0F;
      @Comment({"The knockback of each whip."})
      public double knockback = 1.4D;
      @Comment({"Seconds the struck enemies burn."})
      public float burnSeconds = 3.0F;
   }
}
