// Stand-in for Minecraft's CraftingBookCategory: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import net.minecraft.util.StringRepresentable;

public enum CraftingBookCategory implements StringRepresentable {
    BUILDING, REDSTONE, EQUIPMENT, MISC;
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
