// Stand-in for Tensura's DivineVampireRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.vampire;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineVampireRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public DivineVampireRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineVampireRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
