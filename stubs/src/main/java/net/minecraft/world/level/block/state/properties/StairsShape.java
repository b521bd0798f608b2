// Stand-in for Minecraft's StairsShape: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum StairsShape implements StringRepresentable { STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT; public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); } }
