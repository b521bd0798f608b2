// Stand-in for Minecraft's DoubleBlockHalf: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable { UPPER, LOWER; public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); } }
