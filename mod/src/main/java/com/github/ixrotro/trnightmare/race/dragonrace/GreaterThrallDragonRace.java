/*
 * Fills in the four hooks of ThrallDragonRaceBase for the tier between LESSER_THRALL_DRAGON and
 * VAMPIRIC_DRAGON. The hooks return a new GreaterThrallDragon config as fallback, the
 * GreaterThrallDragon field of a loaded DragonConfig, and the next and previous races.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;

public class GreaterThrallDragonRace extends ThrallDragonRaceBase {

    public GreaterThrallDragonRace(Difficulty difficulty) { super(difficulty); }
    public GreaterThrallDragonRace() { this(Difficulty.EASY); applyDefaultAttributeModifiers(); }

    @Override protected DragonConfig.VampiricDragonTier createCfg() { return new DragonConfig.GreaterThrallDragon(); }
    /**
     * Dereferences full, so it needs a non-null DragonConfig.
     */
    @Override protected DragonConfig.VampiricDragonTier getCfgFrom(DragonConfig full) { return full.GreaterThrallDragon; }
    @Override protected ManasRace getNextRace() { return NeoNightmareRaces.VAMPIRIC_DRAGON.get(); }
    @Override protected ManasRace getPreviousRace() { return NeoNightmareRaces.LESSER_THRALL_DRAGON.get(); }
}
