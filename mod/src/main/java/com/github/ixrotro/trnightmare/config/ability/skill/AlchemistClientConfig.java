/*
 * Holds client-side Alchemist preferences: a Build preview switch and a ledger HUD switch with its
 * x and y position. Settings are read through get(), which falls back to a default instance when
 * none is registered. Unlike AcceleratorConfig, it carries no @SyncToClient mark.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

/**
 * Client-side preferences for Alchemist.
 */
public class AlchemistClientConfig extends ManasConfig {
    /**
     * Lazily built default instance, shared by all callers whenever the registry holds no
     * AlchemistClientConfig.
     */
    private static final class Fallback {
        private static final AlchemistClientConfig INSTANCE = new AlchemistClientConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/alchemist_client";
    }

    /** Loaded config when present, defaults otherwise. */
    public static AlchemistClientConfig get() {
        AlchemistClientConfig config = ConfigRegistry.getConfig(AlchemistClientConfig.class);
        return config == null ? Fallback.INSTANCE : config;
    }

    @Comment("Show the ghost outline of a Build transmutation while one is armed and you look at a spot.")
    public boolean buildPreview = true;
    @Comment("Ledger hud.")
    public boolean ledgerHud = true;
    @Comment("Ledger hud x.")
    public int ledgerHudX = 4;
    @Comment("Ledger hud y.")
    public int ledgerHudY = 4;
}
