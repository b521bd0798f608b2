/*
 * Holds Hendrickson's tunable numbers as public fields with defaults, in a ManasConfig subclass:
 * his body, how he is awakened from villagers, and his claw, beam, Hellblaze and Dead End attacks.
 * getFileName names the file and the static get fetches the registered instance. Callers read the
 * fields straight off that instance. The class itself checks no ranges.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class HendricksonConfig extends ManasConfig {
    /**
     * The name carries a folder part, placing this file beside the other mob configs under
     * nightmare/mob.
     */
    @Override public String getFileName() { return "nightmare/mob/hendrickson"; }

    /**
     * Returns the registry's instance as it is, with no substituted defaults.
     */
    public static HendricksonConfig get() { return ConfigRegistry.getConfig(HendricksonConfig.class); }

    // ---------------------------------------------------------------- body
    @Comment("Max health.")
    public double health = 5000.0;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 8000.0;
    /**
     * At the defaults this is 25 health per second, or 50 after 5 seconds (100 ticks) without
     * being hurt.
     */
    @Comment("Health he regenerates every second (doubled when he has not been hurt for 5 seconds).")
    public double regenPerSecond = 25.0;

    // ---------------------------------------------------------------- awakening
    @Comment("Health fraction (0..1) at which the strange Grey Demon reveals himself as Hendrickson.")
    public double revealHealth = 0.5;
    /**
     * At these defaults Red Demon's Blood converts 1 villager in 100, while Grey Demon's Blood
     * below converts 1 in 10.
     */
    @Comment("Chance (0..1) a villager given Red Demon's Blood turns into Hendrickson. He never spawns naturally.")
    public double redBloodChance = 0.01;
    @Comment("Chance (0..1) a villager given Grey Demon's Blood turns into Hendrickson.")
    public double greyBloodChance = 0.10;

    // ---------------------------------------------------------------- claw, Dark Snow and Dark Nebula
    @Comment("Claw strike damage.")
    public double clawDamage = 160.0;
    /**
     * 22 ticks is 1.1 seconds between strikes.
     */
    @Comment("Claw strike cooldown in ticks.")
    public int clawCooldown = 22;
    /**
     * Only the timing of Dark Snow lives here; its other values come from the Grey Demon config,
     * so changing its strength means editing that file.
     */
    @Comment("Ticks between Dark Snows. Dark Snow itself uses the Grey Demon config.")
    public int darkSnowCooldown = 360;
    @Comment("Ticks between Dark Nebulas. Dark Nebula itself uses the Grey Demon config.")
    public int darkNebulaCooldown = 520;

    // ---------------------------------------------------------------- dark beam
    @Comment("Dark beam damage (fired from his fingers).")
    public double beamDamage = 180.0;
    /**
     * At 48 blocks, the beam reaches almost five times as far as Hellblaze's 10.
     */
    @Comment("Dark beam range in blocks.")
    public double beamRange = 48.0;
    @Comment("Ticks between dark beams.")
    public int beamCooldown = 140;

    // ---------------------------------------------------------------- Hellblaze
    @Comment("Hellblaze: black flame damage per hit.")
    public double hellblazeDamage = 70.0;
    @Comment("Hellblaze: reach of the black flames in blocks.")
    public double hellblazeRange = 10.0;
    @Comment("Hellblaze: level of Black Burn it inflicts.")
    public int hellblazeBurnLevel = 1;
    @Comment("Hellblaze: ticks between uses.")
    public int hellblazeCooldown = 160;

    // ---------------------------------------------------------------- Dead End
    @Comment("Dead End: damage of the blast where the sphere lands.")
    public double deadEndDamage = 450.0;
    @Comment("Dead End: blast radius in blocks.")
    public double deadEndRadius = 4.0;
    /**
     * Dead End pulses every half second (10 ticks) over the 40-tick hold, so at the defaults that
     * is 4 pulses of 120, or 480 on top of the 450 blast.
     */
    @Comment("Dead End: darkness damage every half second while the sphere engulfs its target.")
    public double deadEndHoldDamage = 120.0;
    @Comment("Dead End: ticks the sphere engulfs its target.")
    public int deadEndHoldTicks = 40;
    /**
     * For a target with 400 max health, the default 0.25 kills it outright if it has 100 health or
     * less left when the sphere closes.
     */
    @Comment("Dead End: a target left at or below this fraction (0..1) of its max health when the sphere closes is killed outright. 0 turns it off.")
    public double deadEndExecute = 0.25;
    /**
     * Setting either of these booleans to true has an effect only when the mobGriefing gamerule
     * also allows it.
     */
    @Comment("Dead End: whether the blast breaks blocks (also needs the mobGriefing gamerule).")
    public boolean deadEndBreaksBlocks = true;
    @Comment("Dead End: whether gathering the sphere withers the plants around him (also needs the mobGriefing gamerule).")
    public boolean deadEndWithersPlants = true;
    /**
     * 420 ticks is 21 seconds between casts.
     */
    @Comment("Dead End: ticks between uses.")
    public int deadEndCooldown = 420;
}
