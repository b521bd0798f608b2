// Stand-in for Tensura's KilnMixingRecipeCategory: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.compat;

public class KilnMixingRecipeCategory {
}
