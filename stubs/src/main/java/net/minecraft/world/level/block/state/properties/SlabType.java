// Stand-in for Minecraft's SlabType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum SlabType implements StringRepresentable { TOP, BOTTOM, DOUBLE; public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); } }
