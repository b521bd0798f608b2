// Stand-in for Minecraft's CraftingInput: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());
    private final int width, height; private final List<ItemStack> items;
    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }
    /**
     * Keeps the grid as given, while vanilla first trims empty border rows and columns.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, List.copyOf(items)); }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    public ItemStack getItem(int index) { return items.get(index); }
    public int size() { return items.size(); }
    public int width() { return width; }
    public int height() { return height; }
    public List<ItemStack> items() { return items; }
}
