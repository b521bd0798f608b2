// Stand-in for FTB Chunks' ChunkTeamData: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package dev.ftb.mods.ftbchunks.api;

public interface ChunkTeamData {
}
