/*
 * Holds the tunable numbers for the Commandment of Piety: what it costs to obtain and who may
 * obtain it, the size of its Domain, how often the Domain is checked, and the floor it puts on
 * Ultimate Skill cooldowns. It also sets the cost, length and reach of Proclaim. Each field
 * carries a default and an in-game description, and get() hands back the registered instance.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class PietyConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/piety";
    }

    public static PietyConfig get() {
        // Looks the instance up in ConfigRegistry by class on every call rather than keeping it in
        // a field.
        return ConfigRegistry.getConfig(PietyConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Piety.")
    public double epAcquirement = 1_000_000.0;

    @Comment("Only a Ten Commandment can obtain the Commandment of Piety.")
    public boolean tenCommandmentOnly = true;

    @Comment("Domain of Piety: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0;

    @Comment("Domain of Piety: height of the area around the user, in blocks.")
    public double domainHeight = 32.0;

    /**
     * Worked through: a 3-second cooldown is raised to 10, while a 15-second one stays at 15.
     */
    @Comment("Domain of Piety: Ultimate Skill cooldowns inside the Domain are raised to at least this many seconds.")
    public int ultimateCooldown = 10;

    /**
     * At 20 ticks per second, 5 ticks means four checks a second.
     */
    @Comment("Domain of Piety: ticks between Domain checks.")
    public int checkInterval = 5;

    @Comment("Proclaim: magicule cost.")
    public double proclaimCost = 80_000.0;

    @Comment("Proclaim: cooldown in seconds.")
    public int proclaimCooldown = 120;

    /**
     * 200 ticks is 10 seconds.
     */
    @Comment("Proclaim: ticks the Commandment binds those who heard it.")
    public int proclaimTicks = 200;

    @Comment("Proclaim: anyone who is not an ally and runs further than this many blocks from the user while bound becomes their subordinate.")
    public double proclaimRadius = 24.0;

    @Comment("Proclaim: players within this many blocks hear the proclamation.")
    public double announceRadius = 64.0;
}
