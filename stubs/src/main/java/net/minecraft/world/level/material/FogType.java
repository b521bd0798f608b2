// Stand-in for Minecraft's FogType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
