// Stand-in for Tensura's SlimeRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.slime;

import io.github.manasmods.manascore.race.api.ManasRace;

public class SlimeRace extends io.github.manasmods.tensura.race.template.DefaultRace {
    public SlimeRace() { this(ManasRace.Difficulty.INTERMEDIATE); }

    public SlimeRace(ManasRace.Difficulty difficulty) { super(difficulty); }
}
