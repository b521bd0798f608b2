// Stand-in for Tensura's KilnMeltingRecipeCategory: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.compat;

public class KilnMeltingRecipeCategory {
}
