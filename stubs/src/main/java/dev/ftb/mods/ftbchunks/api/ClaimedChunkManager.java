// Stand-in for FTB Chunks' ClaimedChunkManager: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package dev.ftb.mods.ftbchunks.api;

public interface ClaimedChunkManager {
}
