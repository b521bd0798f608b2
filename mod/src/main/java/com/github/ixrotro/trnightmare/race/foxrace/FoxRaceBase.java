/*
 * Shared base for the Greater Mystic Fox and Divine Fox stages, which fixes their alignment to
 * Alignment.DEFAULT.
 */
package com.github.ixrotro.trnightmare.race.foxrace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.Alignment;

public abstract class FoxRaceBase extends DefaultRace {
    protected FoxRaceBase(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }


    @Override
    public Alignment getAlignment() {
        return Alignment.DEFAULT;
    }
}
