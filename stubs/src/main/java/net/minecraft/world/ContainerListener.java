// Stand-in for Minecraft's ContainerListener: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

public interface ContainerListener { void containerChanged(Container container); }
