/*
 * Holds Gloxinia's settings as public fields saved under the path from getFileName and read
 * through the static get, with @SyncToClient marking them for clients too. Fields are in
 * alphabetical order rather than grouped by stage or skill.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Settings of Gloxinia, the two-stage boss (normal and Yggdra).
 */
@SyncToClient
public class GloxiniaConfig extends ManasConfig {
    /**
     * Renaming this path leaves settings saved under the old name unread.
     */
    @Override
    public String getFileName() {
        return "nightmare/mob/gloxinia";
    }

    public static GloxiniaConfig get() {
        // The registry's instance is returned as is, with no fallback here.
        return ConfigRegistry.getConfig(GloxiniaConfig.class);
    }

    @Comment("Armor damage multiplier.")
    public double armorDamageMultiplier = 1.0;
    /**
     * At 0.5, a 1000-point hit lands as 500 while the armor stage is on.
     */
    @Comment("Share of damage taken while the Yggdra armor stage is on, e.g. 0.5 halves it.")
    public double armorDamageTaken = 0.5;
    @Comment("Armor stage health.")
    public double armorStageHealth = 0.5;
    @Comment("Ascend damage.")
    public double ascendDamage = 10.0;
    @Comment("Ascend radius.")
    public double ascendRadius = 8.0;
    @Comment("Basquias power.")
    public double basquiasPower = 1.0;
    /**
     * 200 ticks is 10 seconds, the default for every cooldown in this class.
     */
    @Comment("Beam cooldown.")
    public int beamCooldown = 200;
    @Comment("Beam range.")
    public double beamRange = 8.0;
    @Comment("Claw cooldown.")
    public int clawCooldown = 200;
    @Comment("Domain.")
    public boolean domain = true;
    @Comment("Guardian cooldown.")
    public int guardianCooldown = 200;
    /**
     * 100 ticks is 5 seconds, the same default as roseHold and reposeTicks.
     */
    @Comment("Guardian hold.")
    public int guardianHold = 100;
    /**
     * The default 18000 is 0.6 of the 30000 spiritual health.
     */
    @Comment("Health.")
    public double health = 18000.0;
    @Comment("Hell spawn.")
    public boolean hellSpawn = true;
    @Comment("Hell spawn chance.")
    public double hellSpawnChance = 0.25;
    @Comment("Leap cooldown.")
    public int leapCooldown = 200;
    @Comment("Leap damage.")
    public double leapDamage = 10.0;
    @Comment("Leap radius.")
    public double leapRadius = 8.0;
    /**
     * At 1 a second, regeneration comes to 60 health a minute.
     */
    @Comment("Regen per second.")
    public double regenPerSecond = 1.0;
    @Comment("Repose break range.")
    public double reposeBreakRange = 8.0;
    @Comment("Repose cooldown.")
    public int reposeCooldown = 200;
    @Comment("Repose health.")
    public double reposeHealth = 0.3;
    @Comment("Repose ticks.")
    public int reposeTicks = 100;
    @Comment("Rose cooldown.")
    public int roseCooldown = 200;
    @Comment("Rose health.")
    public double roseHealth = 0.25;
    @Comment("Rose hold.")
    public int roseHold = 100;
    /**
     * Unlike the spacing fields in the other mob configs, this one is a double, so it can hold
     * fractional block counts.
     */
    @Comment("Spawn spacing.")
    public double spawnSpacing = 256.0;
    @Comment("Spiritual health.")
    public double spiritualHealth = 30000.0;
    @Comment("Strike cooldown.")
    public int strikeCooldown = 200;
    @Comment("Thorn cooldown.")
    public int thornCooldown = 200;
    @Comment("Thorn range.")
    public double thornRange = 8.0;
}
