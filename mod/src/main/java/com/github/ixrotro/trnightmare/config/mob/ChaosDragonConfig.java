/*
 * Holds the Chaos Dragon's tunables in a ManasConfig kept under nightmare/mob/chaos_dragon: its
 * stats, its growth from spawn length toward full length, and its attack damages. Unlike the other
 * mob configs here, it carries no @SyncToClient. get() asks ConfigRegistry for the registered
 * instance. When that is null, get() returns the single instance held by the nested Fallback
 * class, so callers always receive a non-null config.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class ChaosDragonConfig extends ManasConfig {
    /**
     * Holder class. The JVM builds INSTANCE the first time Fallback is touched, which happens only
     * when the registry returns null, and class initialisation ensures it is built once.
     */
    private static final class Fallback {
        private static final ChaosDragonConfig INSTANCE = new ChaosDragonConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/mob/chaos_dragon";
    }

    public static ChaosDragonConfig get() {
        ChaosDragonConfig config = ConfigRegistry.getConfig(ChaosDragonConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Max health.")
    public double maxHealth = 10000.0D;

    @Comment("Armor.")
    public double armor = 60.0D;

    @Comment("Length in blocks, nose to tail tip, when it spawns.")
    public double spawnLength = 40.0D;

    /**
     * Growing from 40 to 100 blocks adds 60 blocks. At 0.1 block per minute on its own, that would
     * take 600 minutes.
     */
    @Comment("Length in blocks it stops growing at (its full size).")
    public double fullLength = 100.0D;

    @Comment("Whether it keeps growing while it has a living target.")
    public boolean growInCombat = false;

    @Comment("Ticks between magicule absorptions (20 ticks = 1 second).")
    public int absorbInterval = 100;

    /**
     * With the defaults, one block needs 10000 / 500 = 20 absorptions. At 100 ticks apart, that is
     * 2000 ticks, or 100 seconds.
     */
    @Comment("Magicules it drains from the area around it per absorption (0 = it never drains the area).")
    public double absorbPerPulse = 500.0D;

    @Comment("Magicules it must absorb to grow one block longer.")
    public double magiculesPerBlock = 10000.0D;

    @Comment("Blocks of length it grows per minute on its own, on top of what it absorbs (0 = only absorbed magicules make it grow).")
    public double baseGrowthPerMinute = 0.1D;

    @Comment("Whether it lands and rests now and then while it has no target.")
    public boolean perches = true;

    /**
     * At one pulse every 4 ticks, a full second of breath is 5 pulses, or 475 damage.
     */
    @Comment("Damage of each breath pulse (a pulse every 4 ticks while it blows).")
    public double breathDamage = 95.0D;

    /**
     * The third wingbeat deals 110 × 1.5 = 165.
     */
    @Comment("Damage of each of the three wingbeats of the wing gust (the last deals 1.5x).")
    public double gustDamage = 110.0D;

    @Comment("Damage of the flying dive when it slams into the ground.")
    public double diveDamage = 300.0D;

    /**
     * The third swipe deals 140 × 1.6 = 224, making the combo 140 + 140 + 224 = 504.
     */
    @Comment("Damage of each claw swipe in the three-swipe combo (the last deals 1.6x).")
    public double clawDamage = 140.0D;

    @Comment("Damage of the crystal tail sweep.")
    public double tailDamage = 200.0D;

    @Comment("Damage of the roar's shockwave.")
    public double roarDamage = 150.0D;

    @Comment("Damage of the burst when it throws its wings open after shrouding itself.")
    public double shroudDamage = 300.0D;

    /**
     * At 0.6, a 1000-damage hit is cut to 400 while the wings are closed.
     */
    @Comment("Share of incoming damage it blocks while its wings are closed around it (0 to 1).")
    public double shroudGuard = 0.6D;

    /**
     * 100 ticks is 5 seconds of Anti Skill.
     */
    @Comment("Ticks of Anti Skill its tail sweep, roar and wing burst inflict (20 ticks = 1 second).")
    public int antiSkillTicks = 100;
}
