/*
 * Holds the tuning values for two Hellfire Arts spells, the Gokuencho bird and the Kaijinryu
 * dragon's head, as public fields with defaults. Unlike the split configs, this class extends
 * ManasConfig directly and has no fileFor, so it is written as one file. Speeds are in blocks per
 * tick and lifetimes in ticks.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Hellfire Arts: the Gokuencho (Hellfire Bird) and the Kaijinryu (dragon's head).
 */
@SyncToClient
public class HellfireArtsConfig extends ManasConfig {
    /**
     * The path sits under nightmare/magic, not under nightmare/ability/magic like the other magic
     * configs.
     */
    @Override
    public String getFileName() {
        return "nightmare/magic/hellfire_arts";
    }

    public static HellfireArtsConfig get() {
        return ConfigRegistry.getConfig(HellfireArtsConfig.class);
    }

    // ---------------------------------------------------------------- Gokuencho

    @Comment("Gokuencho: damage of the blast when the Hellfire Bird strikes.")
    public double gokuenchoDamage = 650;
    @Comment("Gokuencho: damage to anything the bird passes through on its way.")
    public double gokuenchoPathDamage = 180;
    @Comment("Gokuencho: blast radius in blocks.")
    public double gokuenchoRadius = 6;
    /**
     * At 20 ticks per second this is 52 blocks per second.
     */
    @Comment("Gokuencho: top flight speed in blocks per tick.")
    public double gokuenchoSpeed = 2.6;
    @Comment("Gokuencho: how far away a target can be locked on, in blocks.")
    public double gokuenchoRange = 64;
    /**
     * 120 ticks is 6 seconds, long enough at top speed to cover about 312 blocks, far past the
     * 64-block lock-on range.
     */
    @Comment("Gokuencho: ticks the bird can fly before it bursts on its own.")
    public int gokuenchoLife = 120;
    @Comment("Gokuencho: explosion power for terrain (needs the skill grief rule). 0 disables block damage.")
    public double gokuenchoBlast = 3;
    @Comment("Gokuencho: leave a trail of fire on the ground under its path (needs the skill grief rule).")
    public boolean gokuenchoTrailFire = true;

    // ---------------------------------------------------------------- Kaijinryu

    @Comment("Kaijinryu: damage of the blast before the magicule bonus.")
    public double kaijinryuDamage = 1800;
    /**
     * Spending 100000 magicules gives 1800 + 2000 = 3800 damage. kaijinryuMaxDamage of 25000 is
     * reached at 1160000 magicules.
     */
    @Comment("Kaijinryu: extra blast damage per magicule poured into it.")
    public double kaijinryuDamagePerMagicule = 0.02;
    @Comment("Kaijinryu: cap on the blast damage.")
    public double kaijinryuMaxDamage = 25000;
    /**
     * At 1.0 the cast takes every magicule left after the cost, and at 0.5 it takes half of them.
     */
    @Comment("Kaijinryu: share (0..1) of the caster's remaining magicule it consumes on top of its cost.")
    public double kaijinryuDrain = 1.0;
    @Comment("Kaijinryu: blast radius in blocks.")
    public double kaijinryuRadius = 12;
    @Comment("Kaijinryu: burn damage per second to anything the dragon's head passes through.")
    public double kaijinryuPathDamage = 300;
    @Comment("Kaijinryu: length of the dragon's head in blocks.")
    public double kaijinryuSize = 9.0;
    @Comment("Kaijinryu: how far away a target can be locked on, in blocks.")
    public double kaijinryuRange = 64;
    /**
     * At 1.5 blocks per tick (30 per second), a target at the full 64-block range is reached in
     * just over 2 seconds.
     */
    @Comment("Kaijinryu: dive speed in blocks per tick.")
    public double kaijinryuSpeed = 1.5;
    @Comment("Kaijinryu: explosion power for terrain (needs the skill grief rule). 0 disables block damage.")
    public double kaijinryuBlast = 6;
}
