/*
 * Holds the tunables of the Commandment of Truth as flat public fields: the acquisition cost and
 * its gating, the Petrification level, the size of the Domain of Truth, and the timing of the
 * Question of Truth's answer, duel and refusal windows. Unlike the sibling configs, it has no
 * nested sections and no Fallback holder, and get() returns the registry's result as it comes.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Config for the Commandment of Truth (Domain of Truth).
 */
@SyncToClient
public class TruthConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/truth";
    }

    public static TruthConfig get() {
        return ConfigRegistry.getConfig(TruthConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Truth.")
    public double epAcquirement = 1_000_000.0D;

    @Comment("Only a Ten Commandment can obtain the Commandment of Truth naturally.")
    public boolean tenCommandmentOnly = true;

    @Comment("Level of the Petrification the Commandment inflicts.")
    public int petrifyLevel = 2;

    /**
     * This is a full side length, not a radius, so together with domainHeight the defaults give a
     * 32-block cube.
     */
    @Comment("Domain of Truth: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0D;

    @Comment("Domain of Truth: height of the area around the user, in blocks.")
    public double domainHeight = 32.0D;

    @Comment("Domain of Truth: ticks of Petrification for changing preset inside the Domain.")
    public int presetPetrifyTicks = 60;

    /**
     * At the default of zero, the question costs no magicules and only the 60-second cooldown
     * limits it.
     */
    @Comment("Question of Truth: magicule cost.")
    public double questionCost = 0.0D;

    @Comment("Question of Truth: cooldown in seconds.")
    public int questionCooldown = 60;

    @Comment("Question of Truth: how far away the target can be, in blocks.")
    public double questionRange = 16.0D;

    /**
     * At 20 ticks per second, 200 ticks gives 10 seconds to answer. By the same rate, a duel runs
     * 60 seconds, a refusal binds for 60 seconds and the punishment lasts 10 seconds.
     */
    @Comment("Question of Truth: ticks a player has to answer. Silence counts as No.")
    public int answerTicks = 200;

    @Comment("Question of Truth: ticks a duel lasts after answering Yes.")
    public int duelTicks = 1200;

    @Comment("Question of Truth: a duelist who moves further than this many blocks from the user is petrified.")
    public double duelLeash = 32.0D;

    @Comment("Question of Truth: ticks the answer No stays binding; striking the user in that time petrifies.")
    public int refusalTicks = 1200;

    @Comment("Question of Truth: ticks of Petrification for breaking the answer.")
    public int punishTicks = 200;
}
