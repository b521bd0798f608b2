/*
 * Holds the tunable values for three fire spells, Napalm Burst, Brilliant Flame and Crimson Lotus,
 * as one ManasConfig stored under nightmare/ability/magic/fire. Each spell's settings sit in a
 * public ManasSubConfig field, with field initializers as the defaults and @Comment text
 * describing them. Unlike the Fire Dragon config, this class has no static get() accessor or
 * fallback instance. Its chant times are in seconds rather than ticks.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareFireMagicConfig extends ManasConfig {
   @Override
   public String getFileName() {
      return "nightmare/ability/magic/fire";
   }
   
   /**
    * BrilliantFlame and CrimsonLotus here are different types from the Fire Dragon groups of the
    * same names, so changing a value here leaves those spells' defaults untouched.
    */
   public  NightmareFireMagicConfig.NapalmBurst NapalmBurst = new NightmareFireMagicConfig.NapalmBurst();
   public  NightmareFireMagicConfig.BrilliantFlame BrilliantFlame = new NightmareFireMagicConfig.BrilliantFlame();
   public  NightmareFireMagicConfig.CrimsonLotus CrimsonLotus = new NightmareFireMagicConfig.CrimsonLotus();
   

   public static class NapalmBurst extends ManasSubConfig {
      /**
       * castTimeDevilLord halves the default six-second chant to three. The underscores in
       * magiculeCost are Java digit separators, so the cost is 800000.
       */
      @Comment({"Chant time in seconds."})
      public int castTime = 6;
      @Comment({"Chant time in seconds for daemon lords."})
      public int castTimeDevilLord = 3;
      @Comment({"Magicule Cost to cast."})
      public double magiculeCost = 800_000.0D;
      /**
       * The fire, heat and magic damage values add up to 1000 at the defaults.
       */
      @Comment({"The fire damage of the dragon."})
      public float fireDamage = 650;
      @Comment({"The heat damage of the dragon."})
      public float heatDamage = 250;
      @Comment({"The magic damage of the dragon."})
      public float magicDamage = 100;
      @Comment({"The radius of the dragon's impact."})
      public float impactRadius = 3;
      @Comment({"Duration of the smoke area in seconds."})
      public int smokeDuration = 8;
      @Comment({"The width of the smoke in blocks."})
      public float smokeSize = 12;
      @Comment({"Oxygen drained per second by the flames and smoke."})
      public float oxygenPerSecond = 2.0F;
      @Comment({"Seconds of crouching to put the flames out."})
      public int crouchSeconds = 2;
      @Comment({"The max duration of the flames in seconds."})
      public int stickyFlameMaxSeconds = 60;
      @Comment({"The duration of Unconscious in seconds."})
      public int unconsciousDuration = 20;
   }

   public static class BrilliantFlame extends ManasSubConfig {
      @Comment({"Chant time in seconds."})
      public int castTime = 3;
      /**
       * At 1350000 magicules this is the highest default cost in the file, above Napalm Burst's
       * 800000 and Crimson Lotus's 300000.
       */
      @Comment({"Magicule cost to cast."})
      public double magiculeCost = 1_350_000.0D;
      @Comment({"Percentage of the caster's health burned and added to the damage."})
      public double healthShare = 0.50;
      @Comment({"The fire damage of the flame."})
      public float bonusDamage = 200;
      @Comment({"Spell Radius"})
      public double spellRadius = 48.0D;
      @Comment({"The explosion radius of the burst in blocks."})
      public float burstRadius = 7;
      @Comment({"The explosion radius of the fireball in blocks."})
      public float fireballRadius = 3;
      @Comment({"The knockback of the fireball."})
      public double fireballKnockback = 3.0D;
      @Comment({"Cooldown in seconds."})
      public int cooldown = 20;
   }

   public static class CrimsonLotus extends ManasSubConfig {
      @Comment({"Chant time in seconds."})
      public int castTime = 4;
      @Comment({"Magicule cost to cast."})
      public double magiculeCost = 300_000.0D;
      @Comment({"Spell Radius"})
      public double spellRadius = 24D;
      @Comment({"The fire damage of each punch."})
      public float damage = 350;
      @Comment({"The Attack Damage multiplier of each punch."})
      public double attackDamageMultiplier = 3.0D;
      @Comment({"Attack Damage needed for each extra punch."})
      public double attackDamagePerHit = 10.0D;
      /**
       * At the defaults masteredHits doubles baseHits, from 4 punches to 8, and each punch carries
       * the damage value of 350 set above.
       */
      @Comment({"The amount of punches."})
      public int baseHits = 4;
      @Comment({"The amount of punches when mastered."})
      public int masteredHits = 8;
      @Comment({"Ticks between punches."})
      public int punchInterval = 2;
      @Comment({"The max time of the rush in ticks."})
      public int rushTicks = 12;
      @Comment({"Cooldown in seconds."})
      public int cooldown = 12;
   }
}
