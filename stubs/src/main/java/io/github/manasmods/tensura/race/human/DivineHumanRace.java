// Stand-in for Tensura's DivineHumanRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.human;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineHumanRace extends io.github.manasmods.tensura.race.human.HumanRace {
    public DivineHumanRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineHumanRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
