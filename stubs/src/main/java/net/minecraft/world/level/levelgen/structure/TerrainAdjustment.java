// Stand-in for Minecraft's TerrainAdjustment: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment { NONE, BURY, BEARD_THIN, BEARD_BOX, ENCAPSULATE }
