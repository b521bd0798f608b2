// Stand-in for Tensura's DaemonLordRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.demon;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DaemonLordRace extends io.github.manasmods.tensura.race.demon.ArchDaemonRace {
    public DaemonLordRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DaemonLordRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
