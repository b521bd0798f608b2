// Stand-in for Tensura's EvolutionRequirement: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race.template;

public abstract class EvolutionRequirement {
}
