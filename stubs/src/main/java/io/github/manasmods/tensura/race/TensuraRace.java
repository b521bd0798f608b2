// Stand-in for Tensura's TensuraRace: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race;

public abstract class TensuraRace extends io.github.manasmods.manascore.race.api.ManasRace {
}
