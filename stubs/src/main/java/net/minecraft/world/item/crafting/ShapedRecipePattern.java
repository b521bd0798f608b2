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
    /** Whether the grid holds the pattern at some place where it fits, with every other slot empty. */
    public boolean matches(CraftingInput in) {
        for (int dx = 0; dx + width <= in.width(); dx++) for (int dy = 0; dy + height <= in.height(); dy++) if (matches(in, dx, dy)) return true;
        return false;
    }
    private boolean matches(CraftingInput in, int dx, int dy) {
        for (int x = 0; x < in.width(); x++) for (int y = 0; y < in.height(); y++) {
            int px = x - dx, py = y - dy;
            Ingredient want = px >= 0 && py >= 0 && px < width && py < height ? ingredients.get(px + py * width) : Ingredient.EMPTY;
            if (!want.test(in.getItem(x, y))) return false;
        }
        return true;
    }
}
