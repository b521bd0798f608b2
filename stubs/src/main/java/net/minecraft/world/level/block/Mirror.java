// Stand-in for Minecraft's Mirror: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
