// Stand-in for Minecraft's Clearable: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

public interface Clearable { void clearContent(); }
