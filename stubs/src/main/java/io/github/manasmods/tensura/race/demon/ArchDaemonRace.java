// Stand-in for Tensura's ArchDaemonRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.demon;

import io.github.manasmods.manascore.race.api.ManasRace;

public class ArchDaemonRace extends io.github.manasmods.tensura.race.demon.LesserDaemonRace {
    public ArchDaemonRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public ArchDaemonRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
