// Stand-in for Tensura's DivineSkeletonRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.wight;

import io.github.manasmods.manascore.race.api.ManasRace;

public class DivineSkeletonRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public DivineSkeletonRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public DivineSkeletonRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
