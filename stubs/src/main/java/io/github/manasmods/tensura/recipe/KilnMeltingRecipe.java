// Stand-in for Tensura's KilnMeltingRecipe: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.recipe;

public class KilnMeltingRecipe implements net.minecraft.world.item.crafting.Recipe<io.github.manasmods.tensura.recipe.input.KilnMeltingRecipeInput> {
}
