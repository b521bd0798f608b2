// Stand-in for Minecraft's SingleRecipeInput: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    public ItemStack getItem(int index) { return item; }
    public int size() { return 1; }
}
