// Stand-in for Tensura's DivineFighterRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.ogre;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineFighterRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public DivineFighterRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineFighterRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
