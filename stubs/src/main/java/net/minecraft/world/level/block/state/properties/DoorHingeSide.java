// Stand-in for Minecraft's DoorHingeSide: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoorHingeSide implements StringRepresentable { LEFT, RIGHT; public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); } }
