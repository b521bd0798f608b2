// Stand-in for Tensura's DefaultRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DefaultRace extends io.github.manasmods.tensura.race.TensuraRace {
    public DefaultRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DefaultRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
