// Stand-in for FTB Chunks' ClaimedChunkManager: the claimed chunks, the teams and who bypasses protection.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import java.util.Collection;
import java.util.UUID;

public interface ClaimedChunkManager {
    ClaimedChunk getChunk(ChunkDimPos pos);
    Collection<? extends ClaimedChunk> getAllClaimedChunks();
    ChunkTeamData getPersonalData(UUID id);
    boolean getBypassProtection(UUID id);
    void setBypassProtection(UUID id, boolean bypass);
}
