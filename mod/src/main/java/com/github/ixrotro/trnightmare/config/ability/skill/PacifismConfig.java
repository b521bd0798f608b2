/*
 * Holds the settings for the Commandment of Pacifism: how it is obtained, its box-shaped Domain
 * with Stolen Time stacks, and the recovery from Pursuit of Peace. get() returns whatever
 * ConfigRegistry holds for this class.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class PacifismConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/pacifism";
    }

    public static PacifismConfig get() {
        return ConfigRegistry.getConfig(PacifismConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Pacifism.")
    public double epAcquirement = 1_000_000.0D;

    @Comment("Only a Ten Commandment can obtain the Commandment of Pacifism naturally.")
    public boolean tenCommandmentOnly = true;

    /**
     * The defaults give a 32 × 32 × 32 block box. Around the user, that reaches 16 blocks each way
     * horizontally.
     */
    @Comment("Domain of Pacifism: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0D;

    @Comment("Domain of Pacifism: height of the area around the user, in blocks.")
    public double domainHeight = 32.0D;

    /**
     * 1200 ticks is one minute at 20 ticks per second, so each stack lasts 60 seconds.
     */
    @Comment("Domain of Pacifism: ticks each stack of Stolen Time lasts.")
    public int stackTicks = 1200;

    @Comment("Domain of Pacifism: stacks of Stolen Time at which the killer dies.")
    public int maxStacks = 10;

    @Comment("Domain of Pacifism: whether the user's own kills inside their Domain count too.")
    public boolean affectsUser = true;

    @Comment("Domain of Pacifism: whether creative-mode players are spared.")
    public boolean sparesCreative = true;

    /**
     * With 1.0 and a subordinate of 40 max HP, the user heals 40. A value of 0.5 would heal 20.
     */
    @Comment("Pursuit of Peace: share of a fallen subordinate's max HP the user heals (1.0 = all of it).")
    public double pursuitHealth = 1.0D;

    /**
     * With 1.0, a subordinate of 200 max MP gives back all 200 MP. Its AP is handled the same way.
     */
    @Comment("Pursuit of Peace: share of a fallen subordinate's max MP and AP the user recovers (1.0 = all of it).")
    public double pursuitEnergy = 1.0D;
}
