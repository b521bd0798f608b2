// Stand-in for Tensura's DivineElfRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.elf;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineElfRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public DivineElfRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineElfRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
