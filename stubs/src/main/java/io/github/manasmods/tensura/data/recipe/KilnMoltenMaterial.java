// Stand-in for Tensura's KilnMoltenMaterial: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.data.recipe;

public class KilnMoltenMaterial {
}
