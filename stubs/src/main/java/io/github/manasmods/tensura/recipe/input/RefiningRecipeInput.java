// Stand-in for Tensura's RefiningRecipeInput: the items of a refining container.
package io.github.manasmods.tensura.recipe.input;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public record RefiningRecipeInput(Container container) implements RecipeInput {
    @Override public ItemStack getItem(int index) { return container.getItem(index); }
    @Override public int size() { return container.getContainerSize(); }
}
