/*
 * Holds the tunable numbers for the Commandment of Reticence: acquisition, the Domain box, and how
 * many skill or spell uses within a time window bring on a seal of Anti Skill and Anti Magic. It
 * also sets the cost, size and length of Absolute Silence. Fields keep defaults and in-game
 * descriptions and are reached through get().
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class ReticenceConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/reticence";
    }

    public static ReticenceConfig get() {
        // Looks the instance up by class on every call; nothing is cached here.
        return ConfigRegistry.getConfig(ReticenceConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Reticence.")
    public double epAcquirement = 1_000_000.0;

    @Comment("Only a Ten Commandment can obtain the Commandment of Reticence naturally.")
    public boolean tenCommandmentOnly = true;

    @Comment("Domain of Reticence: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0;

    @Comment("Domain of Reticence: height of the area around the user, in blocks.")
    public double domainHeight = 32.0;

    @Comment("Domain of Reticence: whether the user's own skill use inside their Domain counts too.")
    public boolean affectsUser = true;

    @Comment("Domain of Reticence: whether creative-mode players are spared.")
    public boolean sparesCreative = true;

    /**
     * With the defaults, 3 uses within the 5-second window bring on 5 seconds of sealing.
     */
    @Comment("Domain of Reticence: skills or spells used within the window that trigger the seal.")
    public int usesAllowed = 3;

    @Comment("Domain of Reticence: length of the window in seconds.")
    public int windowSeconds = 5;

    @Comment("Domain of Reticence: seconds of Anti Skill and Anti Magic inflicted.")
    public int sealSeconds = 5;

    @Comment("Absolute Silence: magicule cost.")
    public double silenceCost = 80_000.0;

    @Comment("Absolute Silence: cooldown in seconds.")
    public int silenceCooldown = 90;

    /**
     * A radius of 16 spans 32 blocks across, the same as domainSize.
     */
    @Comment("Absolute Silence: radius of the field in blocks.")
    public double silenceRadius = 16.0;

    /**
     * 8 seconds is 160 ticks.
     */
    @Comment("Absolute Silence: seconds the field lasts.")
    public int silenceSeconds = 8;
}
