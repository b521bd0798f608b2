package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareStatistics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Accumulates the overworld / nether blocks-travelled custom statistics.
 *
 * <ul>
 *   <li>Each non-spectator player's movement in their current dimension is
 *       measured once per tick; only the Overworld and the Nether are counted.</li>
 *   <li>Dimension changes reset the baseline, so travel across worlds is not counted.</li>
 *   <li>Per-tick moves beyond {@link #MAX_STEP} are skipped.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TravelDistanceHandler {

    /** Largest per-tick move that is counted; bigger jumps are skipped. */
    private static final double MAX_STEP = 10.0;

    /** Per-player last position, dimension, and fractional-block carry-over. */
    private static final Map<UUID, Track> TRACKS = new ConcurrentHashMap<>();

    /**
     * One Track per online player. dimension and last are null until the first counted tick.
     */
    private static final class Track {
        ResourceKey<Level> dimension;
        Vec3 last;
        double carried;
    }

    private TravelDistanceHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;

        ResourceKey<Level> dimension = player.level().dimension();
        Track track = TRACKS.computeIfAbsent(player.getUUID(), u -> new Track());
        Vec3 now = player.position();

        // (Re)set the baseline on the first tick here or after a dimension change,
        // so travel across worlds is never counted.
        if (track.last == null || track.dimension != dimension) {
            track.dimension = dimension;
            track.last = now;
            track.carried = 0;
            return;
        }

        double step = now.distanceTo(track.last);
        // The baseline advances before the MAX_STEP check, so a teleport is dropped and counting
        // resumes from the new spot.
        track.last = now;

        if (step > MAX_STEP) return; // too large a jump for one tick — skip it

        // Only the Overworld and the Nether are counted; elsewhere the baseline
        // still advances above but nothing is awarded.
        ResourceLocation stat = dimension == Level.OVERWORLD
                ? NightmareStatistics.OVERWORLD_BLOCKS_TRAVELLED.get()
                : dimension == Level.NETHER
                ? NightmareStatistics.NETHER_BLOCKS_TRAVELLED.get()
                : null;
        if (stat == null) return;

        // Fractions carry across ticks: 0.4 + 0.4 + 0.4 gives 1.2, which awards 1 block and keeps
        // 0.2.
        track.carried += step;
        if (track.carried >= 1.0) {
            // Truncation awards whole blocks only and leaves the remainder below 1.0.
            int blocks = (int) track.carried;
            track.carried -= blocks;
            player.awardStat(Stats.CUSTOM.get(stat), blocks);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The next login creates a fresh Track, so the first tick after it only sets the baseline.
        TRACKS.remove(event.getEntity().getUUID());
    }
}
