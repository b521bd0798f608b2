// Stand-in for Minecraft's CraftingRecipe: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    default RecipeType<?> getType() { return RecipeType.CRAFTING; }
    CraftingBookCategory category();
}
