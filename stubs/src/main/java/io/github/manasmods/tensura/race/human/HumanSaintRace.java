// Stand-in for Tensura's HumanSaintRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.human;

import io.github.manasmods.manascore.race.api.ManasRace;

public class HumanSaintRace extends io.github.manasmods.tensura.race.human.HumanRace {
    public HumanSaintRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public HumanSaintRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
