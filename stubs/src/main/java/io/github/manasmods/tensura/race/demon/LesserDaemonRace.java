// Stand-in for Tensura's LesserDaemonRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.demon;

import io.github.manasmods.manascore.race.api.ManasRace;

public class LesserDaemonRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public LesserDaemonRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public LesserDaemonRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
