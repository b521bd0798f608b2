// Stand-in for Tensura's DivineFishRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.merfolk;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineFishRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public DivineFishRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineFishRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
