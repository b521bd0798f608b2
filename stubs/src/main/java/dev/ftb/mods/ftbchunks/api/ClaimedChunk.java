// Stand-in for FTB Chunks' ClaimedChunk: a claimed chunk, its owner team and claim time.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunk extends ClaimResult {
    ChunkDimPos getPos();
    long getTimeClaimed();
    ChunkTeamData getTeamData();

    @Override default String getResultId() { return "success"; }
}
