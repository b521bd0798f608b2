// Stand-in for Tensura's DivineDwarfRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.dwarf;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineDwarfRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public DivineDwarfRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineDwarfRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
