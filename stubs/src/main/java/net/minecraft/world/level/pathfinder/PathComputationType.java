// Stand-in for Minecraft's PathComputationType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
