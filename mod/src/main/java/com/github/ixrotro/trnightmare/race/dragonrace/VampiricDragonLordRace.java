/*
 * Defines the easy-difficulty vampiric dragon lord tier of ThrallDragonRaceBase, between
 * VAMPIRIC_DRAGON and DIVINE_VAMPIRIC_DRAGON_LORD, reading its settings from the
 * VampiricDragonLord section of DragonConfig.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;

public class VampiricDragonLordRace extends ThrallDragonRaceBase {


    public VampiricDragonLordRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public VampiricDragonLordRace() {
        // Only this constructor applies the default attribute modifiers.
        this(ManasRace.Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    @Override
    protected DragonConfig.VampiricDragonTier createCfg() {
        // Default tier section, used when DragonConfig is not registered.
        return new DragonConfig.VampiricDragonLord();
    }

    @Override
    protected DragonConfig.VampiricDragonTier getCfgFrom(DragonConfig full) {
        return full.VampiricDragonLord;
    }

    @Override
    protected ManasRace getNextRace() {
        return NeoNightmareRaces.DIVINE_VAMPIRIC_DRAGON_LORD.get();
    }

    @Override
    protected ManasRace getPreviousRace() {
        return NeoNightmareRaces.VAMPIRIC_DRAGON.get();
    }

}
