/*
 * Holds the Commandment of Love's tunables as a ManasConfig read through get(), which returns
 * ConfigRegistry's instance for this class directly. The settings cover acquisition, the Domain of
 * Love area around the user, Hatred stacks that shrink an attacker's outgoing damage and lock out
 * attackers at the cap, and Embrace of Love's damage reduction, which grows with the number of
 * enemies caught. Shares are fractions, and times are in seconds unless the name says ticks.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class LoveConfig extends ManasConfig {

  @Override
  public String getFileName() {
    return "nightmare/ability/skill/nightmare_unique/love";
  }

  public static LoveConfig get() {
    return ConfigRegistry.getConfig(LoveConfig.class);
  }

  @Comment("Magicules spent to obtain the Commandment of Love.")
  public double epAcquirement = 1_000_000;

  @Comment("Only a Ten Commandment can obtain the Commandment of Love naturally.")
  public boolean tenCommandmentOnly = true;

  @Comment("Domain of Love: length and width of the square area around the user, in blocks.")
  public double domainSize = 32.0;

  @Comment("Domain of Love: height of the area around the user, in blocks.")
  public double domainHeight = 32.0;

  @Comment("Hatred: share of outgoing damage removed per stack (0.12 = 12%).")
  public double hatredPerStack = 0.12;

  @Comment("Hatred: most stacks one person can carry. Reaching it also locks them out of damaging the user.")
  public int hatredMaxStacks = 5;

  /**
   * Because each new stack refreshes all of them, an attacker who keeps gaining stacks within 30
   * seconds keeps the whole pile.
   */
  @Comment("Hatred: seconds each stack lasts; gaining a stack refreshes all of them.")
  public int hatredSeconds = 30;

  @Comment("Hatred: seconds someone at max stacks cannot directly damage the user.")
  public int lockoutSeconds = 30;

  @Comment("Domain of Love: seconds a fight between the user and someone is remembered, for "
      + "deciding who struck first.")
  public int engagementSeconds = 30;

  @Comment("Domain of Love: minimum ticks between two Hatred stacks from the same attacker, so "
      + "multi-hit attacks don't max it at once.")
  public int stackIntervalTicks = 10;

  @Comment("Embrace of Love: magicule cost.")
  public double embraceCost = 50_000;

  @Comment("Embrace of Love: cooldown in seconds.")
  public int embraceCooldown = 60;

  @Comment("Embrace of Love: radius in blocks.")
  public double embraceRadius = 16.0;

  @Comment("Embrace of Love: damage reduction per enemy caught (0.05 = 5%).")
  public double embraceReductionPerTarget = 0.05;

  @Comment("Embrace of Love: highest damage reduction it can give (0.3 = 30%).")
  public double embraceMaxReduction = 0.30;

  @Comment("Embrace of Love: seconds the damage reduction lasts.")
  public int embraceSeconds = 15;
}
