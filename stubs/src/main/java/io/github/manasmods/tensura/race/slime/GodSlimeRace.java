// Stand-in for Tensura's GodSlimeRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.slime;

import io.github.manasmods.manascore.race.api.ManasRace;

public class GodSlimeRace extends io.github.manasmods.tensura.race.slime.SlimeRace {
    public GodSlimeRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public GodSlimeRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
