/*
 * Holds the tunable numbers for both Albion variants in one ManasConfig, kept under
 * nightmare/mob/albion and marked @SyncToClient. Callers read the values through get(), which
 * returns the instance ConfigRegistry holds for this class. The shared size bounds come first,
 * then the Fat Albion fields, then the Slim Albion fields. Each variant has its own spawn toggles,
 * odds and spacing. Cooldowns count game ticks, and 20 ticks make one second.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Settings shared by the Fat and the Slim Albion.
 */
@SyncToClient
public class AlbionConfig extends ManasConfig {
    /**
     * Names the file these settings live in. Changing the string makes the registry use a
     * different file, so values edited in the old file stop applying.
     */
    @Override
    public String getFileName() {
        return "nightmare/mob/albion";
    }

    /**
     * Returns the instance registered with ConfigRegistry, so reads see the loaded values rather
     * than the defaults of a freshly built object.
     */
    public static AlbionConfig get() {
        return ConfigRegistry.getConfig(AlbionConfig.class);
    }

    /**
     * With the defaults every spawn of either variant is between 3 and 4 times base size.
     */
    @Comment("Smallest size a spawned Albion can roll (1 is the base size).")
    public double minScale = 3.0D;

    @Comment("Largest size a spawned Albion can roll.")
    public double maxScale = 4.0D;

    // --- Fat Albion ---

    @Comment("Fat Albion: max health.")
    public double fatHealth = 3200.0D;

    @Comment("Fat Albion: whether it spawns naturally in plains, meadows and savannas.")
    public boolean fatNaturalSpawn = true;

    /**
     * At 0.03, about 3 in 100 attempts that chose a Fat Albion succeed. Hell attempts use
     * fatHellSpawnChance instead.
     */
    @Comment("Fat Albion: chance (0..1) a natural spawn attempt that picked it goes through. Lower is rarer.")
    public double fatSpawnChance = 0.03D;

    @Comment("Fat Albion: whether it also spawns in Tensura's Hell.")
    public boolean fatHellSpawn = true;

    @Comment("Fat Albion: chance (0..1) a natural spawn attempt in Hell goes through.")
    public double fatHellSpawnChance = 0.05D;

    /**
     * The check looks for any Albion, so a Slim Albion within 256 blocks also blocks a Fat spawn.
     */
    @Comment("Fat Albion: natural spawns fail if another Albion is within this many blocks. 0 turns the check off.")
    public int fatSpawnSpacing = 256;

    @Comment("Fat Albion: punch damage.")
    public double punchDamage = 220.0D;

    /**
     * 34 ticks is 1.7 seconds between punches.
     */
    @Comment("Fat Albion: punch cooldown in ticks.")
    public int punchCooldown = 34;

    @Comment("Fat Albion: fire damage of a fireball's blast.")
    public double fireballDamage = 300.0D;

    @Comment("Fat Albion: blast radius of a fireball in blocks.")
    public double fireballRadius = 4.5D;

    @Comment("Fat Albion: explosion power of a fireball against terrain (TNT is 4, 0 turns it off). Also needs the mobGriefing gamerule.")
    public double fireballExplosion = 3.0D;

    /**
     * 140 ticks is 7 seconds between fireballs.
     */
    @Comment("Fat Albion: fireball cooldown in ticks.")
    public int fireballCooldown = 140;

    /**
     * With the defaults, a single foe must deal 0.25 × 3200 = 800 damage before the Fat Albion
     * adapts to them.
     */
    @Comment("Fat Albion: share of its max health it must lose to one foe before it adapts to them and sprouts its cannons.")
    public double adaptThreshold = 0.25D;

    /**
     * After adapting, a 100-damage hit lands as 100 × (1 − 0.35) = 65.
     */
    @Comment("Fat Albion: share of damage it ignores once it has adapted.")
    public double adaptResistance = 0.35D;

    @Comment("Fat Albion: damage of each cannon shell's blast.")
    public double cannonDamage = 150.0D;

    @Comment("Fat Albion: blast radius of a cannon shell in blocks.")
    public double cannonRadius = 3.0D;

    @Comment("Fat Albion: explosion power of a cannon shell against terrain (0 turns it off). Also needs the mobGriefing gamerule.")
    public double cannonExplosion = 2.0D;

    /**
     * 110 ticks is 5.5 seconds between volleys.
     */
    @Comment("Fat Albion: cannon volley cooldown in ticks.")
    public int cannonCooldown = 110;

    // --- Slim Albion ---

    @Comment("Slim Albion: max health.")
    public double slimHealth = 2600.0D;

    @Comment("Slim Albion: whether it spawns naturally in forests and taigas.")
    public boolean slimNaturalSpawn = true;

    @Comment("Slim Albion: chance (0..1) a natural spawn attempt that picked it goes through. Lower is rarer.")
    public double slimSpawnChance = 0.03D;

    @Comment("Slim Albion: whether it also spawns in Tensura's Hell.")
    public boolean slimHellSpawn = true;

    @Comment("Slim Albion: chance (0..1) a natural spawn attempt in Hell goes through.")
    public double slimHellSpawnChance = 0.05D;

    /**
     * Like the Fat check, this one counts either variant as a nearby Albion.
     */
    @Comment("Slim Albion: natural spawns fail if another Albion is within this many blocks. 0 turns the check off.")
    public int slimSpawnSpacing = 256;

    @Comment("Slim Albion: claw slash damage.")
    public double slashDamage = 180.0D;

    @Comment("Slim Albion: claw slash cooldown in ticks.")
    public int slashCooldown = 30;

    @Comment("Slim Albion: damage of a limb whip.")
    public double whipDamage = 260.0D;

    /**
     * The whip's 18-block reach is about a third of the mouth beam's 56.
     */
    @Comment("Slim Albion: reach of a limb whip in blocks.")
    public double whipRange = 18.0D;

    @Comment("Slim Albion: whether a limb whip cuts through the terrain it sweeps (also needs the mobGriefing gamerule).")
    public boolean whipCutsBlocks = true;

    /**
     * With 5.0 the whip cuts stone (1.5) but stops at obsidian (50).
     */
    @Comment("Slim Albion: hardest block (by hardness) a limb whip can cut. Stone is 1.5, obsidian 50.")
    public double whipMaxHardness = 5.0D;

    @Comment("Slim Albion: limb whip cooldown in ticks.")
    public int whipCooldown = 90;

    @Comment("Slim Albion: damage of its mouth beam.")
    public double beamDamage = 280.0D;

    @Comment("Slim Albion: reach of its mouth beam in blocks.")
    public double beamRange = 56.0D;

    /**
     * 150 ticks is 7.5 seconds between beams, the longest Slim cooldown.
     */
    @Comment("Slim Albion: mouth beam cooldown in ticks.")
    public int beamCooldown = 150;
}
