/*
 * Holds the Red Demon's stats, natural spawn rules for the Nether and Tensura's Hell, size range,
 * three attacks and Demon Heart drop as one ManasConfig. The Hell spawn fields mirror the Nether
 * ones with their own chance and spacing, so each dimension is tuned on its own. get returns the
 * ConfigRegistry instance as is, with no fallback.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class RedDemonConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/mob/red_demon";
    }

    public static RedDemonConfig get() {
        return ConfigRegistry.getConfig(RedDemonConfig.class);
    }

    @Comment("Max health of a Red Demon.")
    public double health = 400.0;

    @Comment("Attack damage attribute of a Red Demon.")
    public double attackDamage = 25.0;

    @Comment("Whether Red Demons spawn naturally in the Nether.")
    public boolean naturalSpawn = true;

    /**
     * At 0.35, about 35 of every 100 attempts that picked a Red Demon pass this roll.
     */
    @Comment("Chance (0..1) a natural spawn attempt that picked a Red Demon goes through. Lower is rarer.")
    public double spawnChance = 0.35;

    @Comment("Natural spawns fail if another Red Demon is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 64;

    @Comment("Whether Red Demons also spawn naturally in Tensura's Hell.")
    public boolean hellSpawn = true;

    @Comment("Chance (0..1) a natural spawn attempt in Hell that picked a Red Demon goes through.")
    public double hellSpawnChance = 0.25;

    @Comment("Natural spawns in Hell fail if another Red Demon is within this many blocks. 0 turns the check off.")
    public int hellSpawnSpacing = 48;

    @Comment("Smallest size a Red Demon spawns at (1 = normal, about 4.4 blocks tall).")
    public double minScale = 1.0;

    /**
     * At this largest size a demon stands about 4.4 × 8 ≈ 35 blocks tall.
     */
    @Comment("Largest size a Red Demon spawns at. Each spawn rolls a random size between the two, shrinking it if the space around it is too tight.")
    public double maxScale = 8.0;

    @Comment("Whether claw reach, fire breath reach and body slam radius grow with the demon's size. Damage never scales.")
    public boolean reachScalesWithSize = true;

    @Comment("Claw swipe: damage.")
    public double clawSwipeDamage = 25.0;

    /**
     * 26 ticks is 1.3 seconds between swipes.
     */
    @Comment("Claw swipe: cooldown in ticks.")
    public int clawCooldown = 26;

    @Comment("Fire breath: Tensura flame breath damage per pulse.")
    public double breathPulseDamage = 35.0;

    /**
     * At the defaults the breath deals 35 twice a second, or 70 a second, to a target kept in the
     * cone.
     */
    @Comment("Fire breath: ticks between damage pulses.")
    public int breathPulseInterval = 10;

    @Comment("Fire breath: reach in blocks at normal size.")
    public double breathRange = 14.0;

    /**
     * As a half-angle, 18 degrees makes the whole cone 36 degrees wide.
     */
    @Comment("Fire breath: half-angle of the cone in degrees.")
    public double breathAngle = 18.0;

    @Comment("Fire breath: seconds targets are set alight.")
    public int breathBurnSeconds = 6;

    /**
     * This counts from the end of the breath, so it comes on top of however long the breath lasts;
     * 180 ticks is 9 seconds.
     */
    @Comment("Fire breath: cooldown in ticks after it ends.")
    public int breathCooldown = 180;

    @Comment("Fire breath: whether it sets blocks alight (also needs the mobGriefing gamerule).")
    public boolean breathIgnitesBlocks = false;

    @Comment("Body slam: damage to everything inside the radius.")
    public double bodySlamDamage = 80.0;

    @Comment("Body slam: radius in blocks at normal size.")
    public double slamRadius = 5.5;

    @Comment("Body slam: cooldown in ticks.")
    public int slamCooldown = 140;

    @Comment("Demon Heart: chance (0..1) a Red Demon drops one on death.")
    public double heartDropChance = 0.15;

    /**
     * This and the chance above must both pass: a demon at or under 80000 max EP drops no heart,
     * whatever the roll.
     */
    @Comment("Demon Heart: a Red Demon only drops one if its max EP is above this.")
    public double heartDropMinEp = 80000.0;
}
