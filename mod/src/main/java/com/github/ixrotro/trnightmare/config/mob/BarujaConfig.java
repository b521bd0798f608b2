/*
 * Holds Baruja's tunables in a ManasConfig kept under nightmare/mob/baruja and marked
 * @SyncToClient, read through get() from ConfigRegistry. The fields fall into three groups. First
 * come stats and behaviour toggles, then the summoning ritual that counts Demon Hearts on the
 * ground, then three skills. Each skill pairs its damage and reach or radius with a cooldown in
 * ticks.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Settings for Baruja and its summoning ritual.
 */
@SyncToClient
public class BarujaConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/mob/baruja";
    }

    /**
     * Returns the instance registered with ConfigRegistry, so reads see the loaded values.
     */
    public static BarujaConfig get() {
        return ConfigRegistry.getConfig(BarujaConfig.class);
    }

    @Comment("Max health of Baruja.")
    public double health = 8000.0D;

    @Comment("Max spiritual health of Baruja.")
    public double spiritualHealth = 10000.0D;

    /**
     * At the default 3.0, Baruja stands 3 × 4 = 12 blocks tall. Only size-bound values such as
     * reach and beam width change with it.
     */
    @Comment("Size of Baruja (1 = 4 blocks tall). Its reach and beam width grow with it, damage never does.")
    public double scale = 3.0D;

    @Comment("Whether Baruja shows a boss bar.")
    public boolean bossBar = true;

    @Comment("Whether Baruja crushes leaves and logs it walks into (also needs the mobGriefing gamerule).")
    public boolean crushesTrees = true;

    // --- Summoning ---

    @Comment("Summoning: how many Demon Hearts must lie on the ground together.")
    public int heartsRequired = 6;

    /**
     * With the defaults, the ritual needs six Demon Hearts lying within 8 blocks of each other.
     */
    @Comment("Summoning: hearts within this many blocks of each other count toward the ritual.")
    public double ritualRadius = 8.0D;

    // --- Skills ---

    @Comment("Energy beam: spatial damage to everything the beam touches, once per beam.")
    public double beamDamage = 400.0D;

    @Comment("Energy beam: reach in blocks.")
    public double beamRange = 64.0D;

    /**
     * A power of 2.0 is half of TNT's 4.
     */
    @Comment("Energy beam: power of the blasts where it lands (TNT is 4). 0 turns them off. Needs the mobGriefing gamerule to break blocks.")
    public double beamExplosion = 2.0D;

    /**
     * 220 ticks is 11 seconds, counted from when the beam ends rather than when it starts.
     */
    @Comment("Energy beam: cooldown in ticks after it ends.")
    public int beamCooldown = 220;

    @Comment("Tail smash: physical damage where the spiked tail lands.")
    public double tailDamage = 250.0D;

    @Comment("Tail smash: radius in blocks of the impact at normal size.")
    public double tailRadius = 3.5D;

    /**
     * 70 ticks is 3.5 seconds between tail smashes.
     */
    @Comment("Tail smash: cooldown in ticks.")
    public int tailCooldown = 70;

    @Comment("Stomp: physical damage to everything around Baruja when its forelegs crash down.")
    public double stompDamage = 150.0D;

    @Comment("Stomp: radius in blocks at normal size.")
    public double stompRadius = 4.5D;

    /**
     * 120 ticks is 6 seconds between stomps.
     */
    @Comment("Stomp: cooldown in ticks.")
    public int stompCooldown = 120;
}
