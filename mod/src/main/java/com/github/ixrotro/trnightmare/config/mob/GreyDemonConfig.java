/*
 * Holds the Grey Demon's tunable numbers and switches as public fields with defaults, one file per
 * config class. The @SyncToClient annotation marks it to be sent to clients. Other code reads the
 * values through the static get() instead of building its own instance. Tick values assume the
 * usual 20 ticks a second.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Tunables for the Grey Demon: the mob, its Dark Snow, Dark Nebula, dark beam and Demon Heart drop.
 */
@SyncToClient
public class GreyDemonConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The slash-separated name puts this config on a nightmare/mob path beside the other mob
        // configs.
        return "nightmare/mob/grey_demon";
    }

    public static GreyDemonConfig get() {
        // Reads the instance held by ConfigRegistry; a fresh new GreyDemonConfig() would only hold
        // the defaults below.
        return ConfigRegistry.getConfig(GreyDemonConfig.class);
    }

    @Comment("Max health of a Grey Demon.")
    public double health = 1500.0;

    @Comment("Damage of a Grey Demon's claw strike.")
    public double meleeDamage = 80.0;

    @Comment("Claw strike: cooldown in ticks.")
    public int meleeCooldown = 24;

    @Comment("Whether Grey Demons spawn naturally in the Nether.")
    public boolean naturalSpawn = true;

    @Comment("Chance (0..1) a natural spawn attempt that picked a Grey Demon goes through. Lower is rarer.")
    public double spawnChance = 0.2;

    @Comment("Natural spawns fail if another Grey Demon is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 96;

    @Comment("Whether Grey Demons also spawn naturally in Tensura's Hell.")
    public boolean hellSpawn = true;

    @Comment("Chance (0..1) a natural spawn attempt in Hell that picked a Grey Demon goes through.")
    public double hellSpawnChance = 0.3;

    @Comment("Natural spawns in Hell fail if another Grey Demon is within this many blocks. 0 turns the check off.")
    public int hellSpawnSpacing = 80;

    @Comment("Dark Snow: radius in blocks the black snow scatters across.")
    public double darkSnowRadius = 14.0;

    @Comment("Dark Snow: how many flakes fall.")
    public int darkSnowFlakes = 160;

    @Comment("Dark Snow: ticks the snow keeps falling.")
    public int darkSnowDuration = 140;

    @Comment("Dark Snow: whether touching a flake kills outright. When false it deals darkSnowDamage instead.")
    public boolean darkSnowLethal = true;

    @Comment("Dark Snow: darkness damage per flake when darkSnowLethal is false.")
    public double darkSnowDamage = 300.0;

    @Comment("Dark Snow: cooldown in ticks.")
    public int darkSnowCooldown = 400;

    @Comment("Dark Nebula: radius in blocks of the void.")
    public double darkNebulaRadius = 12.0;

    @Comment("Dark Nebula: darkness damage to everything caught in it.")
    public double darkNebulaDamage = 220.0;

    @Comment("Dark Nebula: seconds anyone caught is paralysed.")
    public int darkNebulaParalysisSeconds = 6;

    @Comment("Dark Nebula: whether the void erases the terrain it covers (also needs the mobGriefing gamerule).")
    public boolean darkNebulaBreaksBlocks = true;

    @Comment("Dark Nebula: cooldown in ticks.")
    public int darkNebulaCooldown = 600;

    @Comment("Dark beam: darkness damage to everything along the beam.")
    public double beamDamage = 100.0;

    @Comment("Dark beam: reach in blocks.")
    public double beamRange = 48.0;

    @Comment("Dark beam: power of the explosion where it lands (TNT is 4).")
    public double beamExplosion = 3.0;

    @Comment("Dark beam: cooldown in ticks.")
    public int beamCooldown = 160;

    @Comment("Demon Heart: chance (0..1) a Grey Demon drops one on death.")
    public double heartDropChance = 0.15;

    @Comment("Demon Heart: a Grey Demon only drops one if its max EP is above this.")
    public double heartDropMinEp = 80_000.0;
}
