/*
 * Sadistic personality that changes no event behaviour. It only supplies its own config section as
 * its default config, read once from the registry when the class loads.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;

import io.github.manasmods.manascore.config.ConfigRegistry;

public class SadisticEgo extends Ego {

    public static final NightmarePersonalityConfig.Sadistic CONFIG =
            ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Sadistic;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

}
