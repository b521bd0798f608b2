// Stand-in for Minecraft's DripstoneThickness: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DripstoneThickness implements StringRepresentable { TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE; public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); } }
