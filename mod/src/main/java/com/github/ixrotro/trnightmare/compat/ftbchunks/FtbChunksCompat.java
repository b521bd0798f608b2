package com.github.ixrotro.trnightmare.compat.ftbchunks;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge between Nightmare Extra's nation wards and FTB Chunks.
 *
 * <p>When {@code ftbchunks} is absent every entry point is a no-op or gives a
 * neutral answer. When it is present, nation claims can be mirrored into FTB
 * Chunks, FTB claims inside nation land can be refused, and FTB's chunk
 * protection is consulted for edits. Every FTB class is reached only through
 * {@link FtbChunksBridge} after a {@code ModList} check, so the mod runs
 * without FTB Chunks.</p>
 */
public final class FtbChunksCompat {

    /** The FTB Chunks mod id. */
    public static final String MOD_ID = "ftbchunks";

    /**
     * Read once when the class is loaded. present() and active() never see the mod list change
     * afterwards.
     */
    private static final boolean LOADED = ModList.get().isLoaded(MOD_ID);

    private FtbChunksCompat() {
    }

    /** Registers the FTB hooks; a no-op when FTB Chunks is absent. */
    public static void init() {
        if (!LOADED) {
            return;
        }
        // The protection events are registered only here, so they never run without FTB Chunks.
        FtbChunksBridge.init();
        NeoForge.EVENT_BUS.register(FtbChunksProtectionEvents.class);
    }

    /** True when the FTB Chunks jar is installed (it may not be loaded yet). */
    public static boolean present() {
        return LOADED;
    }

    /** True once FTB Chunks is installed and its API is callable. */
    public static boolean active() {
        // present() says the jar is installed. This also needs the FTB claim manager to be loaded.
        return LOADED && FtbChunksBridge.ready();
    }

    /**
     * Team display name holding {@code chunk}, or {@code null} when it is
     * unclaimed, claimed by a chunk <em>we</em> mirrored, or FTB is inactive.
     */
    @Nullable
    public static Component foreignClaimant(MinecraftServer server, ResourceKey<Level> dimension, long chunk) {
        return active() ? FtbChunksBridge.foreignClaimant(server, dimension, chunk) : null;
    }

    /** True when FTB already holds any claim at the chunk. */
    public static boolean claimed(ResourceKey<Level> dimension, long chunk) {
        return active() && FtbChunksBridge.claimed(dimension, chunk);
    }

    /**
     * Mirrors a fresh nation claim into FTB as the given player.
     *
     * @return {@code null} when the chunk was mirrored or mirroring is off,
     *         otherwise the reason FTB declined.
     */
    @Nullable
    public static Component mirror(ServerPlayer player, ResourceKey<Level> dimension, long chunk) {
        return active() ? FtbChunksBridge.mirror(player, dimension, chunk) : null;
    }

    /** Drops the FTB mirror at a chunk leaving the nation. */
    public static void release(MinecraftServer server, ResourceKey<Level> dimension, long chunk) {
        if (active()) {
            FtbChunksBridge.release(server, dimension, chunk);
        }
    }

    /**
     * Whether {@code owner} may mutate the chunk at {@code pos} under FTB's
     * protection rules. Unclaimed chunks and mirrored nation land always pass;
     * a missing owner is denied inside foreign claims.
     */
    public static boolean mayEdit(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
        // With FTB inactive every edit passes, so the mod's own rules decide.
        return !active() || FtbChunksBridge.mayEdit(level, pos, owner);
    }

    /**
     * Opens FTB's per-player bypass-protection mode for an interaction at
     * {@code pos} when it lies in mirrored nation land.
     */
    static void beginBypass(@Nullable Entity actor, LevelAccessor level, BlockPos pos) {
        // Only server-side players in server levels are bracketed. Other actors and client levels
        // are ignored.
        if (actor instanceof ServerPlayer player && level instanceof ServerLevel serverLevel) {
            if (active()) {
                FtbChunksBridge.beginBypass(player, serverLevel, pos);
            }
        }
    }

    /** Closes the bypass mode opened by the matching {@code beginBypass}. */
    static void endBypass(@Nullable Entity actor) {
        // Checks LOADED instead of active() so the bookkeeping is still cleared while the API is
        // not ready. The bridge checks readiness itself before touching FTB.
        if (actor instanceof ServerPlayer player && LOADED) {
            FtbChunksBridge.endBypass(player);
        }
    }

    /** Safety net: no player is left permanently in bypass mode. */
    static void endAllBypasses() {
        // Same as endBypass: runs whenever FTB is installed, ready or not.
        if (LOADED) {
            FtbChunksBridge.endAllBypasses();
        }
    }

    /* -- Maintenance commands --------------------------------------------- */

    /** Every FTB claim that sits on land our nations claim. */
    public static int overlaps(CommandSourceStack source) {
        // Reports a failure and returns 0 instead of touching FTB classes.
        if (!active()) {
            source.sendFailure(Component.translatable("trnightmare.nation.ftb.not_loaded"));
            return 0;
        }
        return FtbChunksBridge.overlaps(source);
    }

    /** Mirrors every nation claim that FTB does not hold yet. */
    public static int sync(CommandSourceStack source) {
        // Same guard as overlaps.
        if (!active()) {
            source.sendFailure(Component.translatable("trnightmare.nation.ftb.not_loaded"));
            return 0;
        }
        return FtbChunksBridge.sync(source);
    }
}
