// Stand-in for Tensura's KilnMeltingRecipeInput: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.recipe.input;

public record KilnMeltingRecipeInput() implements net.minecraft.world.item.crafting.RecipeInput {
}
