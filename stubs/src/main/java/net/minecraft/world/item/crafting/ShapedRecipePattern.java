// Stand-in for Minecraft's ShapedRecipePattern: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    private final int width, height; private final NonNullList<Ingredient> ingredients;
    public ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients) { this.width = width; this.height = height; this.ingredients = ingredients; }
    public int width() { return width; }
    public int height() { return height; }
    public NonNullList<Ingredient> ingredients() { return ingredients; }
    public boolean matches(CraftingInput in) {
        if (in.width() != width || in.height() != height) return false;
        for (int i = 0; i < ingredients.size(); i++) if (!ingredients.get(i).test(in.getItem(i))) return false;
        return true;
    }
}
