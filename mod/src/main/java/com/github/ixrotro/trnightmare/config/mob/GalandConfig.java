/*
 * Holds Galand's tunable numbers as public fields with defaults, each described by a @Comment, and
 * returns the instance ConfigRegistry holds for this class from get(). The fields run through his
 * kit in order: health and spawning, two basic halberd attacks, three named techniques with
 * damage, reach, speed and cooldown, and the Commandment of Truth. Then come the one-use Critical
 * Over phase with multipliers on his damage, damage taken, speed, cooldowns and reach, his
 * full-strength swing during it, and the petrification that follows. The two ground-breaking
 * options and the full swing flattening are described as also depending on the mobGriefing
 * gamerule.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class GalandConfig extends ManasConfig {
    /**
     * Gives this config its own name under the nightmare/mob prefix shared by the other mob
     * configs.
     */
    @Override public String getFileName() { return "nightmare/mob/galand"; }

    /**
     * Looks the instance up by class on each call, with no caching here.
     */
    public static GalandConfig get() { return ConfigRegistry.getConfig(GalandConfig.class); }

    @Comment("Max health.")
    public double health = 12000.0;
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
    @Comment("Whether he also spawns naturally in the Overworld's mountain biomes (peaks, slopes, meadows, groves and windswept hills), day or night.")
    public boolean mountainSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in the mountains that picked him goes through.")
    public double mountainSpawnChance = 0.02;
    @Comment("Natural spawns fail if another Galand is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 256;

    @Comment("Halberd sweep damage.")
    public double cleaveDamage = 320.0;
    @Comment("Halberd sweep reach in blocks from the edge of his body.")
    public double cleaveReach = 4.6;
    @Comment("Halberd sweep cooldown in ticks.")
    public int cleaveCooldown = 26;

    @Comment("Harpoon thrust damage.")
    public double thrustDamage = 380.0;
    @Comment("Harpoon thrust lunge speed in blocks per tick.")
    public double thrustSpeed = 1.6;
    @Comment("Ticks between harpoon thrusts.")
    public int thrustCooldown = 120;

    @Comment("Bassari: damage of the ground-splitting slash.")
    public double bassariDamage = 700.0;
    @Comment("Bassari: how far the split runs in blocks.")
    public double bassariRange = 24.0;
    @Comment("Bassari: how fast the split runs in blocks per tick.")
    public double bassariSpeed = 2.5;
    @Comment("Bassari: whether the split carves a trench into the ground (also needs the mobGriefing gamerule).")
    public boolean bassariCarvesGround = true;
    @Comment("Bassari: ticks between uses.")
    public int bassariCooldown = 260;

    @Comment("Bunzaradan: damage of every hit of the whirling slashes.")
    public double bunzaradanDamage = 120.0;
    @Comment("Bunzaradan: radius of the whirl in blocks.")
    public double bunzaradanRadius = 5.5;
    @Comment("Bunzaradan: ticks between uses.")
    public int bunzaradanCooldown = 340;

    @Comment("Zanbarazan: damage where he lands.")
    public double zanbarazanImpactDamage = 300.0;
    @Comment("Zanbarazan: damage of each spear strike into the ground.")
    public double zanbarazanStabDamage = 260.0;
    @Comment("Zanbarazan: damage when the ground shatters at the end.")
    public double zanbarazanShatterDamage = 600.0;
    @Comment("Zanbarazan: radius of the final shatter in blocks.")
    public double zanbarazanRadius = 9.0;
    @Comment("Zanbarazan: whether his strikes punch craters into the ground (also needs the mobGriefing gamerule).")
    public boolean zanbarazanCraters = true;
    @Comment("Zanbarazan: ticks between uses.")
    public int zanbarazanCooldown = 400;

    @Comment("Commandment of Truth: radius in blocks in which concealment and invisibility are judged as lies.")
    public double truthRadius = 16.0;
    @Comment("Commandment of Truth: after he asks whether you will run, players who were near him and flee past this many blocks are petrified.")
    public double truthFleeRadius = 30.0;
    @Comment("Commandment of Truth: ticks his question binds those who heard it.")
    public int truthWindowTicks = 300;
    @Comment("Commandment of Truth: ticks of Petrification it inflicts.")
    public int truthPetrifyTicks = 120;
    @Comment("Commandment of Truth: level of Petrification it inflicts.")
    public int truthPetrifyLevel = 2;
    @Comment("Commandment of Truth: ticks between his questions.")
    public int truthCooldown = 900;

    @Comment("Critical Over: health fraction (0..1) at which he unleashes it. It is used once per fight.")
    public double overHealth = 0.4;
    @Comment("Critical Over: multiplier on all his damage.")
    public double overDamageMultiplier = 1.8;
    @Comment("Critical Over: multiplier on damage he takes.")
    public double overDamageTaken = 0.65;
    @Comment("Critical Over: multiplier on his movement speed.")
    public double overSpeedMultiplier = 1.35;
    @Comment("Critical Over: multiplier on his technique cooldowns.")
    public double overCooldownMultiplier = 0.6;
    @Comment("Critical Over: multiplier on the reach of his techniques.")
    public double overRangeMultiplier = 1.5;
    @Comment("Critical Over: ticks it takes to burn through all of his magicules, which ends it.")
    public int overDurationTicks = 800;
    @Comment("Critical Over: damage of his full-strength swing.")
    public double fullSwingDamage = 1200.0;
    @Comment("Critical Over: radius of his full-strength swing in blocks.")
    public double fullSwingRadius = 14.0;
    @Comment("Critical Over: whether his full-strength swing tears up soft ground around him (also needs the mobGriefing gamerule).")
    public boolean fullSwingFlattens = true;
    @Comment("Critical Over: ticks between full-strength swings.")
    public int fullSwingCooldown = 300;

    @Comment("Ticks he stays petrified after fleeing once Critical Over has spent his magic, breaking his own Commandment.")
    public int petrifyTicks = 200;
    @Comment("Multiplier on damage he takes while petrified.")
    public double petrifiedDamageTaken = 1.5;
}
