/*
 * Fills in the hooks of ThrallDragonRaceBase for the last tier of the vampiric line: which config
 * section to use, a default section, and its neighbouring races.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;

/** Divine Vampiric Dragon Lord — final tier of the vampiric line; previous evolution is Vampiric Dragon Lord. */
public class DivineVampiricDragonLordRace extends ThrallDragonRaceBase {

    public DivineVampiricDragonLordRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public DivineVampiricDragonLordRace() {
        // Uses EASY difficulty, unlike the HARD default of the other dragon races here.
        this(ManasRace.Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    @Override protected DragonConfig.VampiricDragonTier createCfg() { return new DragonConfig.DivineVampiricDragonLord(); }
    @Override protected DragonConfig.VampiricDragonTier getCfgFrom(DragonConfig full) { return full.DivineVampiricDragonLord; }
    /**
     * Null marks that there is no further tier.
     */
    @Override protected ManasRace getNextRace() { return null; }
    @Override protected ManasRace getPreviousRace() { return NeoNightmareRaces.VAMPIRIC_DRAGON_LORD.get(); }
}
