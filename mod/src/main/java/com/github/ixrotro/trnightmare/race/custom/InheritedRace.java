/*
 * Abstract base whose default config is whatever a subclass returns from getConfig.
 */
package com.github.ixrotro.trnightmare.race.custom;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;

public abstract class InheritedRace extends DefaultRace {
    public InheritedRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }
    @Override
    public RaceConfig.Default getDefaultConfig(){
        return getConfig();
    };
    /**
     * Subclasses must return an AxoConfig, which the override above hands out as a
     * RaceConfig.Default.
     */
    public abstract SalamanderConfig.AxoConfig getConfig();
}
