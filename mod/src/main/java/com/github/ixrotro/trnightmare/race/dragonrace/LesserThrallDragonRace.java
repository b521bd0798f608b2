/*
 * Configures the lesser tier of the thrall dragon line by filling in four hooks of
 * ThrallDragonRaceBase: a default LesserThrallDragon config, the matching section of a loaded
 * DragonConfig, GREATER_THRALL_DRAGON as next race and LESSER_DRAGON as previous race, whose
 * getDefaultEvolution picks LESSER_THRALL_DRAGON on vampiric infliction.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;

public class LesserThrallDragonRace extends ThrallDragonRaceBase {

    public LesserThrallDragonRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public LesserThrallDragonRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    @Override
    protected DragonConfig.VampiricDragonTier createCfg() {
        return new DragonConfig.LesserThrallDragon();
    }

    @Override
    protected DragonConfig.VampiricDragonTier getCfgFrom(DragonConfig full) {
        return full.LesserThrallDragon;
    }

    @Override
    protected ManasRace getNextRace() {
        return NeoNightmareRaces.GREATER_THRALL_DRAGON.get();
    }

    @Override
    protected ManasRace getPreviousRace() {
        return NeoNightmareRaces.LESSER_DRAGON.get();
    }
}
