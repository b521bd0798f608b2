// Stand-in for Tensura's SmithingBenchRecipe: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.recipe;

public class SmithingBenchRecipe implements net.minecraft.world.item.crafting.Recipe<net.minecraft.world.item.crafting.CraftingInput> {
}
