/*
 * Holds the Lich of Gehenna's tunable numbers as public fields with defaults, in a ManasConfig
 * subclass: its phase thresholds, the summoning ritual, each attack, its Gehenna Knights and its
 * Phylactery. getFileName names the file and the static get fetches the registered instance.
 * Callers read the fields from that instance. Some heal and loss values are percents of max health
 * rather than 0..1 fractions, and the class does no range checks, so a value's unit comes only
 * from its annotation.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class LichOfGehennaConfig extends ManasConfig {
    /**
     * The name carries a folder part, placing this file under nightmare/mob with the other mob
     * configs.
     */
    @Override public String getFileName() { return "nightmare/mob/lich_of_gehenna"; }

    /**
     * Returns the registry's instance as it is, with no substituted defaults.
     */
    public static LichOfGehennaConfig get() { return ConfigRegistry.getConfig(LichOfGehennaConfig.class); }

    // ---------------------------------------------------------------- body
    @Comment("Max health.")
    public double maxHealth = 16000.0;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 40000.0;
    /**
     * At the defaults, 0.66 of the 16000 max health puts the second phase at 10560 health.
     */
    @Comment("Health fraction (0..1) at which its crown ignites and it enters the second phase.")
    public double phaseTwoHealth = 0.66;
    /**
     * At the defaults, 0.33 puts the last phase at 5280 health, below the second-phase threshold,
     * so the phases come in the listed order.
     */
    @Comment("Health fraction (0..1) at which it splits its soul into the Phylactery and enters the last phase.")
    public double phaseThreeHealth = 0.33;

    // ---------------------------------------------------------------- summoning ritual
    @Comment("Whether the summoning ritual (a Nether Star offered to a lit Soul Campfire ringed by Wither Skeleton Skulls) works at all.")
    public boolean ritualEnabled = true;
    /**
     * This flag matters only while ritualEnabled is true.
     */
    @Comment("Whether the ritual only works in the Nether.")
    public boolean ritualNetherOnly = true;
    @Comment("Wither Skeleton Skulls that must be placed around the Soul Campfire.")
    public int skullsRequired = 4;
    /**
     * This is an int, unlike most distances in this class, so only whole-block radii can be set.
     */
    @Comment("How far from the Soul Campfire (in blocks) the skulls may be placed.")
    public int ritualRadius = 4;

    // ---------------------------------------------------------------- Soul Scythe
    @Comment("Soul Scythe sweep damage.")
    public double scytheDamage = 420.0;
    /**
     * 26 ticks is 1.3 seconds between sweeps.
     */
    @Comment("Ticks between Soul Scythe sweeps.")
    public int scytheCooldown = 26;

    // ---------------------------------------------------------------- Skull Volley
    @Comment("Damage of each skull in a Skull Volley.")
    public double skullDamage = 360.0;
    @Comment("Blast radius of each skull in a Skull Volley.")
    public double skullRadius = 2.5;
    @Comment("Ticks between Skull Volleys.")
    public int volleyCooldown = 90;

    // ---------------------------------------------------------------- Curse Bind
    @Comment("Curse Bind damage.")
    public double curseDamage = 220.0;
    @Comment("Curse Bind radius in blocks.")
    public double curseRadius = 20.0;
    /**
     * At the defaults, the 160-tick curse (8 seconds) against a 260-tick cooldown (13 seconds)
     * leaves a 5-second gap between binds.
     */
    @Comment("How long Curse Bind curses and binds its victims, in ticks.")
    public int curseDuration = 160;
    @Comment("Ticks between Curse Binds.")
    public int curseCooldown = 260;

    // ---------------------------------------------------------------- Create Undead
    @Comment("Gehenna Knights raised by each Create Undead.")
    public int knightsPerRaise = 3;
    /**
     * At the defaults, the cap of 6 equals two raises of 3 knights each.
     */
    @Comment("Most Gehenna Knights it keeps alive at once.")
    public int maxKnights = 6;
    @Comment("Gehenna Knight max health.")
    public double knightHealth = 320.0;
    @Comment("Gehenna Knight attack damage.")
    public double knightDamage = 45.0;
    @Comment("Ticks between Create Undead casts.")
    public int raiseCooldown = 400;

    // ---------------------------------------------------------------- Soul Drain
    @Comment("Soul Drain damage per pulse (second phase on).")
    public double drainDamage = 160.0;
    /**
     * This is a percent, not a 0..1 fraction: 0.8 percent of 16000 is 128 health per pulse that
     * lands.
     */
    @Comment("Max health percent it heals per Soul Drain pulse that lands.")
    public double drainHealPercent = 0.8;
    @Comment("Ticks between Soul Drains.")
    public int drainCooldown = 220;

    // ---------------------------------------------------------------- Gehenna Pillar
    @Comment("Gehenna Pillar damage (second phase on).")
    public double pillarDamage = 520.0;
    @Comment("Gehenna Pillar radius in blocks.")
    public double pillarRadius = 2.5;
    @Comment("Ticks between Gehenna Pillar casts.")
    public int pillarCooldown = 200;

    // ---------------------------------------------------------------- Death Knell
    @Comment("Death Knell damage at its centre (last phase); it weakens toward the edge.")
    public double knellDamage = 950.0;
    /**
     * At 22 blocks, the knell's radius is slightly wider than Curse Bind's 20.
     */
    @Comment("Death Knell radius in blocks.")
    public double knellRadius = 22.0;
    @Comment("Ticks between Death Knells.")
    public int knellCooldown = 360;

    // ---------------------------------------------------------------- Phylactery
    @Comment("Phylactery health.")
    public double phylacteryHealth = 3000.0;
    /**
     * This is a 0..1 fraction, unlike the percent fields nearby: at 0.9 a 1000-damage hit lands as
     * 100.
     */
    @Comment("Fraction (0..1) of all damage the Lich ignores while its Phylactery stands.")
    public double phylacteryWard = 0.9;
    /**
     * This is a percent: 0.25 percent of 16000 is 40 health per second.
     */
    @Comment("Max health percent the Lich regains every second while its Phylactery stands.")
    public double phylacteryRegenPercent = 0.25;
    /**
     * This is a percent: 6 percent of 16000 is 960 health lost.
     */
    @Comment("Max health percent the Lich loses when its Phylactery shatters.")
    public double phylacteryBreakPercent = 6.0;
    /**
     * 240 ticks is 12 seconds between guards.
     */
    @Comment("Ticks between the Gehenna Knights the Phylactery raises to guard itself.")
    public int phylacteryRaiseInterval = 240;

    // ---------------------------------------------------------------- speech
    @Comment("Ticks between its taunts while it has a target.")
    public int tauntInterval = 600;
}
