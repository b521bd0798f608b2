/*
 * Sets how Iron Dragon, Gold Devil and Ice Devil Slayers may burn inventory materials to boost
 * spell damage. It covers the on/off switches, how long each piece lasts, the bonus for small,
 * medium and large pieces, and the burn order. get() falls back to a lazily built default when the
 * registry has none.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

/**
 * Tunables for slayer elemental fuel.
 */
public class SlayerFuelConfig extends ManasConfig {

    /**
     * This holder is initialised only the first time get() needs a fallback.
     */
    private static final class Fallback {
        private static final SlayerFuelConfig INSTANCE = new SlayerFuelConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/mechanic/slayer_fuel";
    }

    /**
     * Returns the registered config instance, or a shared default one when ManasCore's config
     * registry has none.
     */
    public static SlayerFuelConfig get() {
        SlayerFuelConfig config = ConfigRegistry.getConfig(SlayerFuelConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Whether Iron Dragon, Gold Devil and Ice Devil Slayers burn their element from the inventory to strengthen their spells.")
    public boolean enabled = true;

    @Comment("Whether the school's Appetite must be learned and switched on for its spells to burn fuel;"
            + " switching the Appetite off keeps your materials safe.")
    public boolean needsAppetite = true;

    /**
     * The default of 60 ticks is three seconds from the first boosted hit.
     */
    @Comment("Ticks one piece of fuel keeps a spell strengthened, counted from its first hit.")
    public int windowTicks = 60;

    @Comment("Damage bonus from a small piece of fuel such as a nugget or snowball (0.15 = +15%).")
    public double smallBonus = 0.15;

    @Comment("Damage bonus from a medium piece of fuel such as an ingot or ice.")
    public double mediumBonus = 0.30;

    /**
     * Example: a 20-damage spell using a large piece deals 20 × 1.50 = 30.
     */
    @Comment("Damage bonus from a large piece of fuel such as a block or packed ice.")
    public double largeBonus = 0.50;

    /**
     * With true, nuggets and snowballs go before ingots and blocks.
     */
    @Comment("Whether the cheapest fuel is burned first; false burns the richest first.")
    public boolean cheapestFirst = true;
}
