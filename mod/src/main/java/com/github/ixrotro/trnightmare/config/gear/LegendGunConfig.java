/*
 * Holds the settings for two guns, Casull and Jackal, plus a range and an undead multiplier used
 * by neither name, in one config object that callers read through get(). The fields run in
 * alphabetical order, so each gun's values sit together.
 */
package com.github.ixrotro.trnightmare.config.gear;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Settings of the legend guns: hitscan range, damage, pierce and cooldowns in ticks.
 */
@SyncToClient
public class LegendGunConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/gear/legend_guns";
    }

    /**
     * Returns the registry's instance with no fallback to defaults, unlike
     * ArcaneSlayerConfig.get().
     */
    public static LegendGunConfig get() {
        return ConfigRegistry.getConfig(LegendGunConfig.class);
    }

    /**
     * At 20 ticks per second, the default 100 ticks is 5 seconds.
     */
    @Comment("Casull cooldown ticks.")
    public int casullCooldownTicks = 100;
    @Comment("Casull damage.")
    public double casullDamage = 10.0;
    @Comment("Jackal cooldown ticks.")
    public int jackalCooldownTicks = 100;
    @Comment("Jackal damage.")
    public double jackalDamage = 10.0;
    @Comment("Jackal pierce.")
    public int jackalPierce = 3;
    @Comment("Range.")
    public double range = 8.0;
    @Comment("Undead multiplier.")
    public double undeadMultiplier = 1.0;
}
