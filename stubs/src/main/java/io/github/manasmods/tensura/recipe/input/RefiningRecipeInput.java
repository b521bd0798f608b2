// Stand-in for Tensura's RefiningRecipeInput: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.recipe.input;

public record RefiningRecipeInput() implements net.minecraft.world.item.crafting.RecipeInput {
}
