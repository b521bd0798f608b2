// Stand-in for Minecraft's CookingBookCategory: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

public enum CookingBookCategory { FOOD, BLOCKS, MISC }
