/*
 * Holds Invasion's settings as one ManasConfig whose values are grouped into nested ManasSubConfig
 * sections, one per ability or passive. Callers read every value through get(). It returns the
 * instance registered in ConfigRegistry or, when the registry gives null, a shared instance built
 * from the field initializers, so get() itself never returns null. Units are mixed: most durations
 * are in seconds, chargeTicks and arrowLifeTicks are in ticks, and stack and cooldown shares are
 * fractions.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

/**
 * Invasion (nightmare_unique): Invasion itself, Nightmare Teller, Herritt, Lost Memory and the
 * Doll's Heart and Goat's Curiosity passives.
 */
@SyncToClient
public class InvasionConfig extends ManasConfig {

  @Override
  public String getFileName() {
    return "nightmare/ability/skill/nightmare_unique/invasion";
  }

  public static InvasionConfig get() {
    InvasionConfig config = ConfigRegistry.getConfig(InvasionConfig.class);
    // A null from the registry is swapped for the shared default instance, so callers need no null
    // check and then see only initializer values.
    return config != null ? config : Fallback.INSTANCE;
  }

  // Default values used while the registered config is not available.
  private static final class Fallback {

    /**
     * This is a holder class. The JVM initializes it on first access, so the default
     * InvasionConfig is built only if get() ever falls back, and then only once.
     */
    private static final InvasionConfig INSTANCE = new InvasionConfig();
  }

  @Comment("Magicules spent to obtain Invasion.")
  public double epAcquirement = 50_000;

  public InvadeSettings invasion = new InvadeSettings();

  public NightmareSettings nightmare = new NightmareSettings();

  public HerrittSettings herritt = new HerrittSettings();

  public LostMemorySettings lostMemory = new LostMemorySettings();

  public PassiveSettings passives = new PassiveSettings();

  public static class InvadeSettings extends ManasSubConfig {

    @Comment("Range in blocks of Invasion and Nightmare Teller.")
    public double range = 24.0;

    @Comment("A target can be invaded only if its max EP is at most this share of the user's "
        + "max EP (targets marked Invaded by Herritt ignore this).")
    public double epRatio = 0.75;

    @Comment("Whether Rewrite and Emotion Edit work on players. Puppet never works on players.")
    public boolean affectPlayers = true;

    @Comment("Magicule cost and cooldown in seconds of Invasion.")
    public double cost = 3000;
    /**
     * Described by the annotation on cost just above; this field has none of its own.
     */
    public int cooldownSeconds = 20;

    @Comment("Puppet: seconds a mob fights for the user, and how far in blocks it looks for the "
        + "user's enemies.")
    public int puppetSeconds = 30;
    /**
     * Also covered by the annotation on puppetSeconds.
     */
    public double puppetSearchRange = 16.0;

    @Comment("Rewrite: seconds a mob ignores the user, and seconds of memory fog (confusion and "
        + "darkness) on players.")
    public int rewriteSeconds = 30;
    public int rewritePlayerSeconds = 8;

    @Comment("Emotion Edit - Fear: seconds and Tensura Fear level.")
    public int fearSeconds = 10;
    public int fearLevel = 2;

    @Comment("Emotion Edit - Rage: seconds, search range in blocks for something else to attack, "
        + "and Strength level (Tensura Insanity level on players).")
    public int rageSeconds = 15;
    public double rageSearchRange = 12.0;
    public int rageStrength = 1;

    @Comment("Emotion Edit - Calm: seconds and Weakness level.")
    public int calmSeconds = 20;
    public int calmWeakness = 2;
  }

  public static class NightmareSettings extends ManasSubConfig {

    @Comment("Ticks Nightmare Teller must be channelled (20 = 1 second).")
    public int chargeTicks = 40;

    @Comment("Magicule cost and cooldown in seconds of Nightmare Teller.")
    public double cost = 6000;
    public int cooldownSeconds = 45;

    @Comment("Seconds the target is stunned and blinded, and spiritual damage dealt each second.")
    public int seconds = 6;
    /**
     * If the effect runs its full 6 seconds at 4 per second, Nightmare Teller deals 24 spiritual
     * damage.
     */
    public double spiritualDamagePerSecond = 4;
  }

  public static class HerrittSettings extends ManasSubConfig {

    @Comment("Magicule cost, cooldown in seconds and lifetime in seconds of a summoned Herritt.")
    public double cost = 4000;
    public int cooldownSeconds = 10;
    public int lifetimeSeconds = 120;

    @Comment("Base damage of each light arrow (vanilla arrows use 2.0; scaled by arrow speed, "
        + "about x3 at full draw).")
    public double arrowDamage = 2.0;

    @Comment("Degrees between the two light arrows of a volley, and ticks an arrow flies before "
        + "vanishing.")
    public double spreadDegrees = 4.0;
    /**
     * Counted in ticks: 60 ticks lets an arrow fly for 3 seconds.
     */
    public int arrowLifeTicks = 60;

    @Comment("Seconds a light arrow hit marks the target as Invaded.")
    public int markSeconds = 20;
  }

  public static class LostMemorySettings extends ManasSubConfig {

    @Comment("Magicule cost and cooldown in seconds of Lost Memory.")
    public double cost = 8000;
    public int cooldownSeconds = 180;

    @Comment("Range in blocks, and seconds the hunters ignore the user.")
    public double range = 32.0;
    public int seconds = 20;
  }

  public static class PassiveSettings extends ManasSubConfig {

    @Comment("Doll's Heart: effects the user can never receive.")
    public List<String> immuneEffects = List.of(
        "tensura:fear",
        "tensura:insanity",
        "tensura:confusion",
        "tensura:mind_control",
        "tensura:hypnosis",
        "tensura:sleep",
        "tensura:drowsiness",
        "tensura:lust_embracement",
        "minecraft:nausea");

    @Comment("Goat's Curiosity: most Emotion stacks.")
    public int maxStacks = 10;

    @Comment("Stacks gained when Invasion inflicts fear or rage, and when Nightmare Teller "
        + "lands.")
    public double inflictStacks = 1.0;
    /**
     * Stack amounts are doubles, so fractional gains, such as the per-ally rate below, build up
     * over several seconds.
     */
    public double nightmareStacks = 2.0;

    @Comment("Range in blocks for allies, stacks gained each second per ally suffering one of "
        + "allyEffects, and those effects.")
    public double allyRange = 16.0;
    /**
     * With two qualifying allies in range, 0.25 each gives 0.5 stacks a second, so going from zero
     * to 10 stacks takes 20 seconds.
     */
    public double allyStacksPerSecond = 0.25;
    public List<String> allyEffects = List.of(
        "tensura:fear",
        "tensura:insanity",
        "tensura:confusion",
        "tensura:hypnosis");

    @Comment("Seconds without gaining stacks before they decay, and stacks lost each second after "
        + "that.")
    public int decayDelaySeconds = 10;
    /**
     * After the 10-second delay, a full 10 stacks drain at 0.1 per second over 100 seconds.
     */
    public double decayPerSecond = 0.1;

    @Comment("Share of Invasion's cooldowns removed per stack, and the largest share that can be "
        + "removed.")
    public double cooldownReductionPerStack = 0.05;
    /**
     * At 0.05 per stack, the 0.5 ceiling is reached at exactly 10 stacks, the default maxStacks.
     * Four stacks turn Invasion's 20-second cooldown into 16 seconds.
     */
    public double maxCooldownReduction = 0.5;
  }
}
