// Stand-in for Tensura's DevilLordRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.demon;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DevilLordRace extends io.github.manasmods.tensura.race.demon.ArchDaemonRace {
    public DevilLordRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DevilLordRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
