// Stand-in for Minecraft's RecipeHolder: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
    public boolean equals(Object o) { return o instanceof RecipeHolder<?> h && h.id.equals(id); }
    public int hashCode() { return id.hashCode(); }
    public String toString() { return id.toString(); }
}
