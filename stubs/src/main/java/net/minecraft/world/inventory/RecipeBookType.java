// Stand-in for Minecraft's RecipeBookType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

public enum RecipeBookType { CRAFTING, FURNACE, BLAST_FURNACE, SMOKER }
