package com.github.ixrotro.trnightmare.compat.ftbchunks;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationWards;
import com.github.ixrotro.trnightmare.feature.nation.NationWorldData;

import dev.architectury.event.CompoundEventResult;
import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.api.Protection;
import dev.ftb.mods.ftbchunks.api.ProtectionPolicy;
import dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Direct FTB Chunks API bridge. Every method here may throw
 * {@link NoClassDefFoundError} (a linkage error, not an exception) when
 * Nightmare Extra runs without FTB Chunks; {@link FtbChunksCompat} is the sole
 * caller and guards each call with a mod-loaded check.
 */
final class FtbChunksBridge {

    /**
     * Result id FTB sees when a claim is refused on nation land; only NationClaimResult reports
     * it.
     */
    private static final String RESULT_ID = "trnightmare.nation.ftb.claim_result";
    /**
     * At most one refusal message per player every 2 s. A burst of refused claims at t=0, 0.5 s
     * and 1.9 s sends one message; one at 2.0 s sends another.
     */
    private static final long NOTIFY_COOLDOWN_MS = 2_000L;
    /**
     * Caps list output. 120 entries print 50 lines plus a "70 more" line.
     */
    private static final int MAX_LISTED = 50;

    /**
     * True while the mod itself mirrors an FTB claim, so the claim blocker
     * lets the mod's own claims through.
     */
    private static final ThreadLocal<Boolean> MIRRORING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Players momentarily marked FTB "bypass protection" for an interaction
     * inside mirrored nation land.
     */
    private static final Set<UUID> BYPASSED = new HashSet<>();

    /** Last in-game notification time per player, for the refusal cooldown. */
    private static final Map<UUID, Long> NOTIFIED = new HashMap<>();

    private FtbChunksBridge() {
    }

    /**
     * FTB calls beforeClaim before every claim and afterUnclaim after every unclaim, including
     * claims made by this class.
     */
    static void init() {
        ClaimedChunkEvent.BEFORE_CLAIM.register(FtbChunksBridge::beforeClaim);
        ClaimedChunkEvent.AFTER_UNCLAIM.register(FtbChunksBridge::afterUnclaim);
    }

    /**
     * Any RuntimeException from the API counts as not ready instead of propagating to the caller.
     */
    static boolean ready() {
        try {
            return FTBChunksAPI.api().isManagerLoaded();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static ClaimedChunkManager manager() {
        return FTBChunksAPI.api().getManager();
    }

    private static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /**
     * chunk is a packed ChunkPos long. Returns null when FTB holds no claim there.
     */
    @Nullable
    private static ClaimedChunk chunkAt(ResourceKey<Level> dimension, long chunk) {
        return manager().getChunk(new ChunkDimPos(dimension, new ChunkPos(chunk)));
    }

    /** True when {@code chunk} is the very chunk we last mirrored at its position. */
    private static boolean isMirror(FtbMirrorData data, ClaimedChunk chunk) {
        // A chunk counts as our mirror only while its claim time equals the one recorded. A chunk
        // unclaimed and claimed again by anyone gets a new time and no longer matches. The boxed
        // time is unboxed before ==, so values are compared, not references.
        ChunkDimPos pos = chunk.getPos();
        Long time = data.time(pos.dimension(), pos.chunkPos().toLong());
        return time != null && time == chunk.getTimeClaimed();
    }

    /** True when the mod mirrors {@code chunk} AND its nation still claims the cell. */
    private static boolean mirroredNationLand(MinecraftServer server, ClaimedChunk chunk) {
        // Both checks are needed: a mirror whose nation has since given up the cell is treated
        // like any foreign claim.
        ChunkDimPos pos = chunk.getPos();
        return isMirror(FtbMirrorData.get(server), chunk)
                && NationService.nationAt(server, pos.dimension(), pos.chunkPos()) != null;
    }

    /* -- Mirror-creation claim blocker ------------------------------------ */

    private static CompoundEventResult<ClaimResult> beforeClaim(CommandSourceStack source, ClaimedChunk chunk) {
        // MIRRORING goes first so the mod's own mirror claims always pass, whatever the config
        // says.
        if (MIRRORING.get() || !config().ftbBlockClaimsInNations) {
            return CompoundEventResult.pass();
        }
        ChunkDimPos pos = chunk.getPos();
        Nation nation = NationService.nationAt(source.getServer(), pos.dimension(), pos.chunkPos());
        if (nation == null) {
            return CompoundEventResult.pass();
        }
        // Console and command-block sources have no player. They are refused without a chat
        // message.
        ServerPlayer player = source.getPlayer();
        // A member may claim inside their own nation's land when the config allows it.
        if (player != null && config().ftbAllowMembersToClaim && nation.member(player.getUUID()) != null) {
            return CompoundEventResult.pass();
        }
        if (player != null) {
            long now = System.currentTimeMillis();
            Long last = NOTIFIED.get(player.getUUID());
            if (last == null || now - last >= NOTIFY_COOLDOWN_MS) {
                NOTIFIED.put(player.getUUID(), now);
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.nation.ftb.claim_refused", nation.name()).withStyle(ChatFormatting.RED));
            }
        }
        // Cancels the FTB claim. FTB shows the nation refusal text from NationClaimResult.
        return CompoundEventResult.interruptFalse(new NationClaimResult(nation.name()));
    }

    /**
     * The record is dropped only when the unclaimed chunk is our mirror. A record whose time
     * differs is kept.
     */
    private static void afterUnclaim(CommandSourceStack source, ClaimedChunk chunk) {
        FtbMirrorData data = FtbMirrorData.get(source.getServer());
        if (isMirror(data, chunk)) {
            data.remove(chunk.getPos().dimension(), chunk.getPos().chunkPos().toLong());
        }
    }

    /* -- Overwrite & mirror ----------------------------------------------- */

    static boolean claimed(ResourceKey<Level> dimension, long chunk) {
        return chunkAt(dimension, chunk) != null;
    }

    /**
     * Null for unclaimed chunks and for our own mirrors, so only real foreign claims are reported.
     */
    @Nullable
    static Component foreignClaimant(MinecraftServer server, ResourceKey<Level> dimension, long chunk) {
        ClaimedChunk claimed = chunkAt(dimension, chunk);
        if (claimed == null || isMirror(FtbMirrorData.get(server), claimed)) {
            return null;
        }
        return teamName(claimed);
    }

    @Nullable
    static Component mirror(ServerPlayer player, ResourceKey<Level> dimension, long chunk) {
        // Mirroring switched off reads as success (null), not as a refusal.
        if (!config().ftbMirrorNationClaims) {
            return null;
        }
        ClaimResult result;
        // Lets beforeClaim pass this claim. The flag is cleared in finally, so a throwing claim
        // cannot leave it set.
        MIRRORING.set(Boolean.TRUE);
        try {
            result = FTBChunksAPI.api().claimAsPlayer(player, dimension, new ChunkPos(chunk), false);
        } catch (RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // throwing.
            return Component.literal(String.valueOf(e.getMessage()));
        } finally {
            MIRRORING.set(Boolean.FALSE);
        }
        if (!(result instanceof ClaimedChunk claimed)) {
            return reason(result);
        }
        // The claim time is stored so isMirror can later tell this claim from a newer one at the
        // same spot.
        FtbMirrorData.get(player.getServer()).add(dimension, chunk, claimed.getTimeClaimed());
        return null;
    }

    static void release(MinecraftServer server, ResourceKey<Level> dimension, long chunk) {
        FtbMirrorData data = FtbMirrorData.get(server);
        // The record is removed first, so it is gone even when the FTB claim below is not
        // unclaimed.
        Long mirroredAt = data.remove(dimension, chunk);
        if (mirroredAt == null) {
            return;
        }
        ClaimedChunk claimed = chunkAt(dimension, chunk);
        if (claimed == null || claimed.getTimeClaimed() != mirroredAt) {
            return; // claimed anew since the mirror was made: not ours to drop
        }
        claimed.getTeamData().unclaim(server.createCommandSourceStack(), claimed.getPos(), false, true);
    }

    /* -- Land protection -------------------------------------------------- */

    static boolean mayEdit(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
        ClaimedChunk chunk = chunkAt(level.dimension(), ChunkPos.asLong(pos));
        if (chunk == null || mirroredNationLand(level.getServer(), chunk)) {
            return true; // unclaimed or our own nation land: Nightmare Extra rules
        }
        if (owner == null) {
            return false; // ownerless mutation inside a claim: deny
        }
        if (manager().getBypassProtection(owner)) {
            return true; // FTB admin bypass mode
        }
        // FTB's policy check needs a ServerPlayer. Offline owners fall back to plain team
        // membership.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player == null) {
            return chunk.getTeamData().isTeamMember(owner);
        }
        ProtectionPolicy policy = Protection.EDIT_BLOCK.getProtectionPolicy(
                player, pos, InteractionHand.MAIN_HAND, chunk, null);
        return policy == ProtectionPolicy.ALLOW;
    }

    /**
     * Repeated begins for the same player are ignored until endBypass.
     */
    static void beginBypass(ServerPlayer player, ServerLevel level, BlockPos pos) {
        UUID id = player.getUUID();
        if (BYPASSED.contains(id)) {
            return;
        }
        ClaimedChunk chunk = chunkAt(level.dimension(), ChunkPos.asLong(pos));
        if (chunk == null) {
            return; // unclaimed: nothing for FTB to protect
        }
        if (!mirroredNationLand(level.getServer(), chunk)) {
            return; // foreign / non-nation land: FTB's vanilla refusal stands
        }
        ClaimedChunkManager manager = manager();
        // Admin bypass that was already on is never recorded in BYPASSED. endBypass therefore
        // never switches off bypass the player had before.
        if (manager.getBypassProtection(id)) {
            return; // FTB admin bypass mode already bypasses — nothing to do
        }
        // Only players recorded here are switched back by endBypass or endAllBypasses.
        manager.setBypassProtection(id, true);
        BYPASSED.add(id);
    }

    static void endBypass(ServerPlayer player) {
        // The player leaves BYPASSED even when the API is not ready. In that case FTB's flag is
        // left as it was.
        if (BYPASSED.remove(player.getUUID()) && ready()) {
            manager().setBypassProtection(player.getUUID(), false);
        }
    }

    /**
     * The set is cleared even when the API is not ready, so no stale id survives into a later
     * tick.
     */
    static void endAllBypasses() {
        if (BYPASSED.isEmpty()) {
            return;
        }
        if (ready()) {
            ClaimedChunkManager manager = manager();
            for (UUID id : BYPASSED) {
                manager.setBypassProtection(id, false);
            }
        }
        BYPASSED.clear();
    }

    /* -- Maintenance commands --------------------------------------------- */

    static int overlaps(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        NationWorldData nations = NationService.data(server);
        FtbMirrorData mirror = FtbMirrorData.get(server);
        List<Component> lines = new ArrayList<>();
        for (ClaimedChunk chunk : manager().getAllClaimedChunks()) {
            ChunkDimPos pos = chunk.getPos();
            Nation nation = nations.nationAt(pos.dimension(), pos.chunkPos().toLong());
            if (nation != null && !isMirror(mirror, chunk)) {
                lines.add(entry(pos, nation.name(), teamName(chunk)));
            }
        }
        if (lines.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "trnightmare.nation.ftb.overlaps_none").withStyle(ChatFormatting.GREEN), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "trnightmare.nation.ftb.overlaps_header", lines.size()).withStyle(ChatFormatting.GOLD), false);
        sendList(source, lines);
        return lines.size();
    }

    /**
     * Mirrors every nation claim FTB does not hold. Mirrors already in place are counted, foreign
     * claims are listed, and failures are counted as refused. Returns the number newly mirrored.
     */
    static int sync(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        FtbMirrorData mirror = FtbMirrorData.get(server);
        List<Component> foreign = new ArrayList<>();
        int mirrored = 0;
        int already = 0;
        int refused = 0;
        Component firstRefusal = null;
        for (Nation nation : NationService.data(server).all()) {
            UUID ruler = nation.ruler();
            ServerPlayer rulerOnline = ruler == null ? null : server.getPlayerList().getPlayer(ruler);
            for (Map.Entry<ResourceKey<Level>, Set<Long>> line : nation.claims().entrySet()) {
                // Iterates a copy, so the nation's claim set can change while FTB claims are made
                // without disturbing the loop.
                for (long chunk : List.copyOf(line.getValue())) {
                    ClaimedChunk existing = chunkAt(line.getKey(), chunk);
                    if (existing != null) {
                        if (isMirror(mirror, existing)) {
                            already++;
                        } else {
                            foreign.add(entry(existing.getPos(), nation.name(), teamName(existing)));
                        }
                        continue;
                    }
                    // A nation without a ruler cannot claim. Each of its free chunks counts as
                    // refused with the unknown-reason text.
                    ClaimResult result = ruler == null
                            ? null
                            : claimFor(server, rulerOnline, ruler, line.getKey(), chunk);
                    if (result instanceof ClaimedChunk claimed) {
                        mirror.add(line.getKey(), chunk, claimed.getTimeClaimed());
                        mirrored++;
                    } else {
                        refused++;
                        if (firstRefusal == null) {
                            firstRefusal = reason(result);
                        }
                    }
                }
            }
        }
        // Effectively final copies for the message lambdas below.
        int done = mirrored;
        int skipped = foreign.size();
        int alreadyDone = already;
        int refusedCount = refused;
        source.sendSuccess(() -> Component.translatable(
                "trnightmare.nation.ftb.sync_done", done, alreadyDone, skipped, refusedCount)
                .withStyle(ChatFormatting.GOLD), true);
        if (firstRefusal != null) {
            Component why = firstRefusal;
            source.sendSuccess(() -> Component.translatable(
                    "trnightmare.nation.ftb.sync_refused", why).withStyle(ChatFormatting.YELLOW), false);
        }
        if (!foreign.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "trnightmare.nation.ftb.sync_foreign_header").withStyle(ChatFormatting.YELLOW), false);
            sendList(source, foreign);
        }
        return done;
    }

    /**
     * A ruler who is online claims as themself. An offline ruler claims through their personal FTB
     * team with a server command source. Returns null when that team is missing or the claim
     * throws.
     */
    @Nullable
    private static ClaimResult claimFor(MinecraftServer server, @Nullable ServerPlayer online,
                                        UUID ruler, ResourceKey<Level> dimension, long chunk) {
        MIRRORING.set(Boolean.TRUE);
        try {
            if (online != null) {
                return FTBChunksAPI.api().claimAsPlayer(online, dimension, new ChunkPos(chunk), false);
            }
            ChunkTeamData data = manager().getPersonalData(ruler);
            return data == null ? null : data.claim(server.createCommandSourceStack(),
                    new ChunkDimPos(dimension, new ChunkPos(chunk)), false);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MIRRORING.set(Boolean.FALSE);
        }
    }

    /**
     * A null result, from no ruler, no team or an exception, shows the generic unknown-reason
     * text.
     */
    private static Component reason(@Nullable ClaimResult result) {
        return result == null
                ? Component.translatable("trnightmare.nation.ftb.unknown_reason")
                : result.getMessage();
    }

    /**
     * Arguments are the dimension id, chunk x, chunk z, nation name and team name.
     */
    private static Component entry(ChunkDimPos pos, String nation, Component team) {
        return Component.translatable("trnightmare.nation.ftb.overlap_entry",
                pos.dimension().location().toString(), pos.x(), pos.z(), nation, team)
                .withStyle(ChatFormatting.GRAY);
    }

    private static void sendList(CommandSourceStack source, List<Component> lines) {
        for (int i = 0; i < Math.min(MAX_LISTED, lines.size()); i++) {
            source.sendSystemMessage(lines.get(i));
        }
        if (lines.size() > MAX_LISTED) {
            source.sendSystemMessage(Component.translatable(
                    "trnightmare.nation.ftb.list_more", lines.size() - MAX_LISTED)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Short display name of the team that owns {@code chunk}, via reflection so FTB Teams is never linked directly. */
    private static Component teamName(ClaimedChunk chunk) {
        // Any reflection or runtime failure falls through to the generic unknown-team text.
        try {
            Object team = ChunkTeamData.class.getMethod("getTeam").invoke(chunk.getTeamData());
            if (team != null) {
                // initialize=false with the team's own class loader looks the class up without
                // running its static setup.
                Class<?> teamApi = Class.forName("dev.ftb.mods.ftbteams.api.Team",
                        false, team.getClass().getClassLoader());
                Object name = teamApi.getMethod("getShortName").invoke(team);
                if (name != null) {
                    return Component.literal(name.toString());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return Component.translatable("trnightmare.nation.ftb.unknown_team");
    }

    /**
     * Refusal handed back to FTB by beforeClaim. Its message matches the chat text sent to the
     * player.
     */
    private static final class NationClaimResult implements ClaimResult {
        private final String nation;

        private NationClaimResult(String nation) {
            this.nation = nation;
        }

        @Override
        public String getResultId() {
            return RESULT_ID;
        }

        @Override
        public MutableComponent getMessage() {
            return Component.translatable("trnightmare.nation.ftb.claim_refused", nation);
        }
    }
}
