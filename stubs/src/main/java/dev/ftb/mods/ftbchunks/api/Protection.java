// Stand-in for FTB Chunks' Protection: who may act in a claimed chunk (team members and bypassers).
package dev.ftb.mods.ftbchunks.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public interface Protection {
    Protection EDIT_BLOCK = (player, pos, hand, chunk, entity) -> chunk == null || chunk.getTeamData().isTeamMember(player.getUUID())
            || FTBChunksAPI.api().getManager().getBypassProtection(player.getUUID()) ? ProtectionPolicy.ALLOW : ProtectionPolicy.DENY;

    ProtectionPolicy getProtectionPolicy(ServerPlayer player, BlockPos pos, InteractionHand hand, ClaimedChunk chunk, Entity entity);
}
