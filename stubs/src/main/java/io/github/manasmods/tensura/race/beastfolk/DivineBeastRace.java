// Stand-in for Tensura's DivineBeastRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.beastfolk;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineBeastRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public DivineBeastRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineBeastRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
