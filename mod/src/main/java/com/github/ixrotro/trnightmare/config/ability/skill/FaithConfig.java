/*
 * Holds the tunable values for the Commandment of Faith as public fields, each with a @Comment
 * description, and their initializers are the defaults. get() returns ConfigRegistry's instance
 * for this class. Tick-based intervals convert at Minecraft's 20 ticks per second.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Tunables for the Commandment of Faith.
 */
@SyncToClient
public class FaithConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/faith";
    }

    /**
     * Returns the registry result unchanged, with no fallback like ElectromasterConfig's, so
     * callers rely on this config being registered first.
     */
    public static FaithConfig get() {
        return ConfigRegistry.getConfig(FaithConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Faith.")
    public double epAcquirement = 1_000_000.0;

    @Comment("Only a Ten Commandment can obtain the Commandment of Faith naturally.")
    public boolean tenCommandmentOnly = true;

    @Comment("Domain of Faith: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0;

    @Comment("Domain of Faith: height of the area around the user, in blocks.")
    public double domainHeight = 32.0;

    @Comment("Domain of Faith: whether the user's own cleanses inside their Domain are punished too.")
    public boolean affectsUser = true;

    @Comment("Domain of Faith: whether creative-mode players are spared.")
    public boolean sparesCreative = true;

    /**
     * With 0.5, an effect with 200 ticks left would be extended by 100, to 300.
     */
    @Comment("Domain of Faith: share added to a blocked effect's remaining duration (0.5 = +50%).")
    public double extendShare = 0.5;

    /**
     * 10 ticks is half a second between punishments of the same effect on the same person.
     */
    @Comment("Domain of Faith: ticks before the same effect on the same person can be extended and punished again.")
    public int punishIntervalTicks = 10;

    @Comment("Faithless: seconds the stacks last; gaining a stack refreshes them.")
    public int faithlessSeconds = 60;

    @Comment("Faithless: share of holy damage removed per stack (0.1 = 10%).")
    public double faithlessHolyPerStack = 0.1;

    @Comment("Faithless: stacks that trigger the spiritual punishment. The stacks are spent when it triggers.")
    public int faithlessMaxStacks = 10;

    @Comment("Faithless punishment: share of max Spiritual HP taken per pulse (0.15 = 15%).")
    public double judgmentShare = 0.15;

    @Comment("Faithless punishment: seconds between pulses.")
    public int judgmentIntervalSeconds = 10;

    /**
     * With the defaults the pulses land at 0, 10 and 20 seconds, so three pulses of 15% take 45%
     * of max Spiritual HP in all.
     */
    @Comment("Faithless punishment: number of pulses, the first landing at once.")
    public int judgmentPulses = 3;

    @Comment("Unwavering Faith: magicule cost.")
    public double unwaveringCost = 50_000.0;

    @Comment("Unwavering Faith: cooldown in seconds.")
    public int unwaveringCooldown = 60;

    @Comment("Unwavering Faith: seconds the immunity lasts.")
    public int unwaveringSeconds = 15;

    @Comment("Unwavering Faith: share of max MP restored per effect resisted (0.05 = 5%).")
    public double unwaveringRestore = 0.05;

    /**
     * At 20 ticks, an effect reapplied every tick restores at most 5% of max MP per second.
     */
    @Comment("Unwavering Faith: ticks before the same effect can restore MP again, so effects reapplied every tick don't refill MP instantly.")
    public int unwaveringRestoreIntervalTicks = 20;
}
