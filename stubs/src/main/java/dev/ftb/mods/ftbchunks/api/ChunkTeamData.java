// Stand-in for FTB Chunks' ChunkTeamData: a team (here: one player) that claims chunks.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;

public interface ChunkTeamData {
    boolean isTeamMember(UUID id);
    ClaimResult claim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly);
    ClaimResult unclaim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly, boolean adminUnclaim);
}
