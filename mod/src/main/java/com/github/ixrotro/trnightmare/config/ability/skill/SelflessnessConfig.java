/*
 * Holds the tunable numbers for the Commandment of Selflessness: acquisition, the Domain box, and
 * how Selfishness stacks build on creatures and turn into a judgement of Anti Skill. It also sets
 * the Selfless restoration the user gains after taking a blow for an ally. Fields keep defaults
 * and in-game descriptions, read through get().
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class SelflessnessConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/selflessness";
    }

    public static SelflessnessConfig get() {
        // Looks the instance up by class on every call rather than holding it.
        return ConfigRegistry.getConfig(SelflessnessConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Selflessness.")
    public double epAcquirement = 1_000_000.0;

    @Comment("Only a Ten Commandment can obtain the Commandment of Selflessness naturally.")
    public boolean tenCommandmentOnly = true;

    @Comment("Domain of Selflessness: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0;

    @Comment("Domain of Selflessness: height of the area around the user, in blocks.")
    public double domainHeight = 32.0;

    @Comment("Domain of Selflessness: whether creative-mode players are spared. The user is never spared otherwise.")
    public boolean sparesCreative = true;

    @Comment("Selfishness: seconds the stacks last; gaining a stack refreshes them.")
    public int selfishnessSeconds = 30;

    @Comment("Selfishness: stacks that judge a creature Selfish.")
    public int selfishStacks = 3;

    /**
     * A creature with 40 max HP needs a heal of at least 0.8 to count.
     */
    @Comment("Selfishness: heals smaller than this share of max HP are ignored, so natural regeneration doesn't count (0.02 = 2%).")
    public double healThreshold = 0.02;

    /**
     * Spaced 20 ticks apart, stacks land at ticks 0, 20 and 40, so the third stack, and with it a
     * judgement, comes 2 seconds after the first at the earliest.
     */
    @Comment("Selfishness: minimum ticks between two stacks for the same creature.")
    public int stackIntervalTicks = 20;

    /**
     * The fourth judgement of a day gives 12 seconds.
     */
    @Comment("Judged Selfish: seconds of Anti Skill per judgement that day (3 = 3s, 6s, 9s...).")
    public int antiSkillSecondsPerJudgement = 3;

    @Comment("Burden of Selflessness: cooldown in seconds after taking a blow for an ally.")
    public int burdenCooldown = 120;

    @Comment("Burden of Selflessness: seconds of Selfless gained.")
    public int selflessSeconds = 15;

    /**
     * Over the 15 seconds of Selfless, 0.1 a second adds up to 1.5 times max HP, and 0.15 to 2.25
     * times max MP and AP.
     */
    @Comment("Selfless: share of max HP restored each second (0.1 = 10%).")
    public double selflessHealth = 0.1;

    @Comment("Selfless: share of max MP restored each second (0.15 = 15%).")
    public double selflessMagicule = 0.15;

    @Comment("Selfless: share of max AP restored each second (0.15 = 15%).")
    public double selflessAura = 0.15;
}
