// Stand-in for Minecraft's LightLayer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
