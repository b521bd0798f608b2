// Stand-in for Tensura's HumanRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.human;

import io.github.manasmods.manascore.race.api.ManasRace;

public class HumanRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public HumanRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public HumanRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
