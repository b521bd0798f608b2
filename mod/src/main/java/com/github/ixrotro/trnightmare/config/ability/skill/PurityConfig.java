/*
 * Holds the tunable numbers for the Commandment of Purity: acquisition, the Domain box, how
 * Impurity stacks and the Purified state they lead to, and the cost and payout of Absolute
 * Purification. Each field carries its default and its in-game description, and get() returns the
 * instance the registry holds.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class PurityConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/purity";
    }

    public static PurityConfig get() {
        // Looks the instance up by class on each call, with nothing cached here.
        return ConfigRegistry.getConfig(PurityConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Purity.")
    public double epAcquirement = 1_000_000.0;

    @Comment("Only a Ten Commandment can obtain the Commandment of Purity naturally.")
    public boolean tenCommandmentOnly = true;

    @Comment("Domain of Purity: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0;

    @Comment("Domain of Purity: height of the area around the user, in blocks.")
    public double domainHeight = 32.0;

    @Comment("Domain of Purity: whether creative-mode players are spared. The user is never spared otherwise.")
    public boolean sparesCreative = true;

    @Comment("Impurity: seconds the stacks last; gaining a stack refreshes them.")
    public int impuritySeconds = 30;

    /**
     * Read as stated, 3 stacks remove 0.3, so a 20-second effect keeps 14 seconds; at purifyStacks
     * the creature is Purified instead.
     */
    @Comment("Impurity: share of potency and duration removed per stack (0.1 = 10%).")
    public double impurityPerStack = 0.1;

    @Comment("Impurity: stacks that Purify a creature.")
    public int purifyStacks = 5;

    @Comment("Purified: seconds a Purified creature cannot gain positive or negative effects.")
    public int purifiedSeconds = 5;

    @Comment("Absolute Purification: magicule cost.")
    public double purificationCost = 50_000.0;

    @Comment("Absolute Purification: cooldown in seconds.")
    public int purificationCooldown = 60;

    /**
     * Four effects removed give back 0.2, a fifth of max HP and of max MP.
     */
    @Comment("Absolute Purification: share of max HP and MP restored per effect removed (0.05 = 5%).")
    public double purificationRestore = 0.05;

    @Comment("Absolute Purification: seconds the user cannot gain positive or negative effects.")
    public int purificationSeconds = 5;
}
