/*
 * Holds Fraudrin's tunable numbers as public fields with defaults, each described by a @Comment,
 * and returns the registered instance from get() through ConfigRegistry. The fields follow his
 * fight: health and spawning, five attacks that each pair damage and reach with a tick cooldown,
 * then a Full Size phase at half health that scales his damage dealt and taken. Further settings
 * cover the dark explosion he can charge below a lower health fraction, with a damage threshold
 * that breaks it and staggers him. The last group covers the Commandment of Selflessness and the
 * amnesia it causes.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class FraudrinConfig extends ManasConfig {
    /**
     * Gives this config its own name under the nightmare/mob prefix the other mob configs share.
     */
    @Override public String getFileName() { return "nightmare/mob/fraudrin"; }

    /**
     * Asks the registry on each call, with no cached copy kept in this class.
     */
    public static FraudrinConfig get() { return ConfigRegistry.getConfig(FraudrinConfig.class); }

    @Comment("Max health.")
    public double health = 14000.0;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 16000.0;
    @Comment("Health he regenerates every second (doubled when he has not been hurt for 5 seconds).")
    public double regenPerSecond = 30.0;

    @Comment("Whether he spawns naturally in the Nether (every Nether biome).")
    public boolean naturalSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in the Nether that picked him goes through. Lower is rarer.")
    public double spawnChance = 0.02;
    @Comment("Whether he also spawns naturally in Tensura's Hell.")
    public boolean hellSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in Hell that picked him goes through.")
    public double hellSpawnChance = 0.04;
    @Comment("Whether he also spawns naturally in the Overworld's plains, savannas and forests at night.")
    public boolean wildSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in the Overworld that picked him goes through.")
    public double wildSpawnChance = 0.015;
    @Comment("Natural spawns fail if another Fraudrin is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 256;

    @Comment("Damage of a claw rake.")
    public double clawDamage = 360.0;
    @Comment("Reach (blocks) of a claw rake at normal size.")
    public double clawReach = 4.5;
    @Comment("Ticks between claw rakes.")
    public int clawCooldown = 24;

    @Comment("Damage of the Spear Hands thrust, to everything along it.")
    public double spearDamage = 520.0;
    @Comment("Length (blocks) of the Spear Hands thrust at normal size.")
    public double spearLength = 9.0;
    @Comment("Ticks between Spear Hands.")
    public int spearCooldown = 140;

    @Comment("Damage of each bite of the maw on his chest.")
    public double biteDamage = 240.0;
    @Comment("Share of the bite damage he heals himself for.")
    public double biteHeal = 0.5;
    @Comment("Ticks between devours.")
    public int devourCooldown = 300;

    @Comment("Damage of each spike he launches from his back.")
    public double spikeDamage = 300.0;
    @Comment("Range (blocks) of his spike volley.")
    public double spikeRange = 22.0;
    @Comment("Ticks between spike volleys.")
    public int spikeCooldown = 180;

    @Comment("Damage of a stomp of his hand-shaped feet.")
    public double stompDamage = 450.0;
    @Comment("Radius (blocks) of a stomp at normal size.")
    public double stompRadius = 5.0;
    @Comment("Ticks between stomps.")
    public int stompCooldown = 220;

    @Comment("Fraction of max health (0..1) at which he grows to Full Size.")
    public double fullSizeHealth = 0.5;
    @Comment("How much bigger he grows at Full Size (2.0 = twice as tall).")
    public double fullSizeScale = 2.0;
    @Comment("Damage dealt multiplier at Full Size.")
    public double fullDamageMultiplier = 1.4;
    @Comment("Damage taken multiplier at Full Size.")
    public double fullDamageTaken = 0.75;

    @Comment("Fraction of max health (0..1) below which, at Full Size, he may charge his dark explosion.")
    public double blastHealth = 0.3;
    @Comment("Damage of the dark explosion at its centre (it falls off to half at its edge).")
    public double blastDamage = 1400.0;
    @Comment("Radius (blocks) of the dark explosion.")
    public double blastRadius = 16.0;
    @Comment("Damage that must be dealt to him while he charges to break the explosion and stagger him.")
    public double blastBreak = 2000.0;
    @Comment("Ticks he is staggered after his explosion is broken.")
    public int staggerTicks = 60;
    @Comment("Damage taken multiplier while staggered.")
    public double staggerDamageTaken = 1.3;
    @Comment("Ticks between explosions.")
    public int blastCooldown = 900;

    @Comment("Radius (blocks) of the Commandment of Selflessness: anyone who acts selfishly within it (eating, drinking or using potions, or picking up items) loses their memories.")
    public double selflessRadius = 20.0;
    @Comment("Ticks someone's memories stay lost: they cannot use or toggle skills for this long.")
    public int amnesiaTicks = 160;
    @Comment("Ticks of Nausea that come with the lost memories.")
    public int amnesiaNauseaTicks = 100;
    @Comment("Whether creative-mode players are spared by Selflessness.")
    public boolean selflessSparesCreative = true;
}
