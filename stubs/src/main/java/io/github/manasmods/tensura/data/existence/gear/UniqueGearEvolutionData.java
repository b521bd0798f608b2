// Stand-in for Tensura's UniqueGearEvolutionData: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.data.existence.gear;

public class UniqueGearEvolutionData {
}
