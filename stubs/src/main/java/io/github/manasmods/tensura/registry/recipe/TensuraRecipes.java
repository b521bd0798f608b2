// Stand-in for Tensura's TensuraRecipes: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.registry.recipe;

public final class TensuraRecipes {
}
