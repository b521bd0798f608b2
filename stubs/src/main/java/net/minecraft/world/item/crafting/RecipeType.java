// Stand-in for Minecraft's RecipeType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    RecipeType<SmeltingRecipe> BLASTING = register("blasting");
    RecipeType<SmokingRecipe> SMOKING = register("smoking");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");
    /**
     * Unlike the game, nothing is registered: each call makes a new object, told apart by identity
     * only.
     */
    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        return simple(ResourceLocation.withDefaultNamespace(name));
    }
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() { public String toString() { return id.toString(); } };
    }
}
