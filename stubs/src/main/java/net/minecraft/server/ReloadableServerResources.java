// Stand-in for Minecraft's ReloadableServerResources: the data the server reloads (recipes).
package net.minecraft.server;

import net.minecraft.world.item.crafting.RecipeManager;

public class ReloadableServerResources {
    private final RecipeManager recipes;
    public ReloadableServerResources(RecipeManager recipes) { this.recipes = recipes; }
    public RecipeManager getRecipeManager() { return recipes; }
}
