// Stand-in for Minecraft's Half: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum Half implements StringRepresentable { TOP, BOTTOM; public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); } }
