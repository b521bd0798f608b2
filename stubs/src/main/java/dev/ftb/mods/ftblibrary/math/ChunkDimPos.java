// Stand-in for FTB Library's ChunkDimPos: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package dev.ftb.mods.ftblibrary.math;

public record ChunkDimPos(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, int x, int z) {
}
