// Stand-in for FTB Chunks' API entry: one in-memory claim manager (each player is their own team).
package dev.ftb.mods.ftbchunks.api;

import dev.architectury.event.CompoundEventResult;
import dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class FTBChunksAPI {
    private static final API API = new API();

    private FTBChunksAPI() {}

    public static API api() { return API; }

    public static final class API implements ClaimedChunkManager {
        private final Map<ChunkDimPos, Claim> claims = new LinkedHashMap<>();
        private final Map<UUID, Team> teams = new HashMap<>();
        private final Set<UUID> bypass = new HashSet<>();

        /**
         * Always true in this stub, whereas FTB Chunks reports false until the server's claim data
         * has loaded.
         */
        public boolean isManagerLoaded() { return true; }
        public ClaimedChunkManager getManager() { return this; }

        public ClaimResult claimAsPlayer(ServerPlayer player, ResourceKey<Level> dimension, ChunkPos pos, boolean checkOnly) {
            return getPersonalData(player.getUUID()).claim(player.getServer().createCommandSourceStack(), new ChunkDimPos(dimension, pos), checkOnly);
        }

        @Override public ClaimedChunk getChunk(ChunkDimPos pos) { return claims.get(pos); }
        @Override public Collection<? extends ClaimedChunk> getAllClaimedChunks() { return claims.values(); }
        @Override public ChunkTeamData getPersonalData(UUID id) { return teams.computeIfAbsent(id, Team::new); }
        @Override public boolean getBypassProtection(UUID id) { return bypass.contains(id); }
        @Override public void setBypassProtection(UUID id, boolean on) { if (on) bypass.add(id); else bypass.remove(id); }

        private record Claim(ChunkDimPos getPos, long getTimeClaimed, Team getTeamData) implements ClaimedChunk {}

        private final class Team implements ChunkTeamData {
            private final UUID owner;

            Team(UUID owner) { this.owner = owner; }

            @Override public boolean isTeamMember(UUID id) { return owner.equals(id); }

            /**
             * Only an already-claimed chunk and the BEFORE_CLAIM event can refuse a claim here;
             * FTB Chunks also refuses claims past the team's claim limit.
             */
            @Override public ClaimResult claim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
                if (claims.containsKey(pos)) return ClaimResult.of("already_claimed");
                Claim claim = new Claim(pos, System.currentTimeMillis(), this);
                CompoundEventResult<ClaimResult> r = ClaimedChunkEvent.BEFORE_CLAIM.invoker().before(source, claim);
                if (r != null && r.isFalse()) return r.object() == null ? ClaimResult.of("other") : r.object();
                if (!checkOnly) claims.put(pos, claim);
                return claim;
            }

            @Override public ClaimResult unclaim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly, boolean adminUnclaim) {
                Claim claim = claims.get(pos);
                if (claim == null || (claim.getTeamData() != this && !adminUnclaim)) return ClaimResult.of("not_owner");
                if (!checkOnly) {
                    claims.remove(pos);
                    ClaimedChunkEvent.AFTER_UNCLAIM.invoker().after(source, claim);
                }
                return claim;
            }
        }
    }
}
