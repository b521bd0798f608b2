/*
 * Holds four flat max-health bonuses for the next-generation and demonoid races. Per the field
 * comments, each bonus is added on top of a human-line race whose other stats come from that
 * race's own config. The static get() fetches the instance held by ManasCore's ConfigRegistry, so
 * callers share that registered object.
 */
package com.github.ixrotro.trnightmare.config.races.noncanonraces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class NextGenerationConfig extends ManasConfig {
    public String getFileName() {
        return "nightmare/race/next_generation_config";
    }

    public static NextGenerationConfig get() {
        return ConfigRegistry.getConfig(NextGenerationConfig.class);
    }

    /**
     * The bonuses climb by 50 per step: 50, 100, 150 and then 200.
     */
    @Comment("Max health Lesser Next Generation has on top of a Human. Every other stat matches the Human config.")
    public double lesserHealthBonus   = 50.0;
    @Comment("Max health Greater Next Generation has on top of an Enlightened Human. Every other stat matches the Enlightened Human config.")
    public double greaterHealthBonus  = 100.0;
    @Comment("Max health a Demonoid has on top of a Human Saint. Every other stat matches the Human Saint config.")
    public double demonoidHealthBonus = 150.0;
    @Comment("Max health a Divine Demonoid has on top of a Divine Human. Every other stat matches the Divine Human config.")
    public double divineDemonoidHealthBonus = 200.0;
}
