// Stand-in for Tensura's RefiningRecipe: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.recipe;

public class RefiningRecipe implements net.minecraft.world.item.crafting.Recipe<io.github.manasmods.tensura.recipe.input.RefiningRecipeInput> {
}
