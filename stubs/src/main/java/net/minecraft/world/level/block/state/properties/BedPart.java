// Stand-in for Minecraft's BedPart: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum BedPart implements StringRepresentable { HEAD, FOOT; public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); } }
