// Stand-in for Tensura's EnlightenedHumanRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.human;

import io.github.manasmods.manascore.race.api.ManasRace;

public class EnlightenedHumanRace extends io.github.manasmods.tensura.race.human.HumanRace {
    public EnlightenedHumanRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public EnlightenedHumanRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
