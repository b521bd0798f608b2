// Stand-in for Tensura's DivineOniRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.ogre;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineOniRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public DivineOniRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineOniRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
