// Stand-in for Tensura's KilnMeltingRecipeInput: the kiln's input stack, its two molten bars and amounts.
package io.github.manasmods.tensura.recipe.input;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public record KilnMeltingRecipeInput(ItemStack input, Optional<ResourceLocation> leftBar, Optional<ResourceLocation> rightBar,
                                     int moltenAmount, int magicMaterialAmount, int maxMoltenAmount) implements RecipeInput {
    @Override public ItemStack getItem(int index) { return index == 0 ? input : ItemStack.EMPTY; }
    @Override public int size() { return 1; }
}
