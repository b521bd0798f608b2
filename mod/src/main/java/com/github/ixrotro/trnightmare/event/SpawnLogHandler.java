package com.github.ixrotro.trnightmare.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Counts, per entity type + dimension, the vanilla spawn events — how many spawn
 * candidates were listed, whether the spawn-placement rule passed or was overridden,
 * whether the position check passed, and what finally spawned. Purely observational:
 * never cancels or changes a result; handlers run at priority LOWEST.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpawnLogHandler {
    /** Counters for one entity type in one dimension. */
    public static final class Tally {
        /**
         * These are lock-free counters that several threads can increment at once. Read totals
         * with sum().
         */
        public final LongAdder listed = new LongAdder();                // listed as a potential spawn
        public final LongAdder rulesPassed = new LongAdder();           // SpawnPlacementCheck result
        public final LongAdder rulesFailed = new LongAdder();
        /** Rules verdict differs from the vanilla default → the type rule was overridden. */
        public final LongAdder rulesOverridden = new LongAdder();
        /** Natural-spawn attempts passing the placement rules. */
        public final LongAdder naturalRulesPassed = new LongAdder();
        public final LongAdder naturalPositionChecks = new LongAdder();
        /** Position check passed (SUCCEED, or default with mob rules and obstruction passing). */
        public final LongAdder positionPassed = new LongAdder();
        public final LongAdder positionMobRules = new LongAdder();  // checkSpawnRules failed
        /** checkSpawnObstruction failed. */
        public final LongAdder positionBlocked = new LongAdder();
        /** A handler set the position check result to FAIL. */
        public final LongAdder positionDenied = new LongAdder();
        public final LongAdder spawnedNatural = new LongAdder();        // NaturalSpawner
        public final LongAdder spawnedWorldgen = new LongAdder();       // chunk generation
        public final LongAdder spawnedOther = new LongAdder();          // commands, eggs, dispensers…
        /** A handler cancelled the actual spawn at FinalizeSpawn. */
        public final LongAdder cancelled = new LongAdder();
        /** Rejection counts keyed by reason, recorded via {@link SpawnLogHandler#reason}. */
        public final Map<String, LongAdder> reasons = new ConcurrentHashMap<>();

        /** Sum of the main counters — nonzero means this type saw spawn activity. */
        public long activity() {
            // Only these six counters count as activity. A type seen only in position checks,
            // rejection reasons or cancellations reports 0.
            return listed.sum() + rulesPassed.sum() + rulesFailed.sum()
                    + spawnedNatural.sum() + spawnedWorldgen.sum() + spawnedOther.sum();
        }
    }

    private static final Map<EntityType<?>, Map<ResourceKey<Level>, Tally>> TALLIES = new ConcurrentHashMap<>();
    /**
     * Start of the current counting window in epoch milliseconds. It is volatile so that other
     * threads see the value set by clear().
     */
    private static volatile long since = System.currentTimeMillis();

    private SpawnLogHandler() { }

    public static Map<EntityType<?>, Map<ResourceKey<Level>, Tally>> tallies() { return TALLIES; }

    public static long since() { return since; }

    /**
     * Empties all tallies and starts a new counting window from now.
     */
    public static void clear() {
        TALLIES.clear();
        since = System.currentTimeMillis();
    }

    /** Records one rejection reason for {@code type} in {@code level}'s dimension. */
    public static void reason(EntityType<?> type, ServerLevelAccessor level, String reason) {
        // Creates the tally if needed, so a reason can be recorded for a type with no other counts
        // yet.
        tally(type, level.getLevel().dimension())
                .reasons.computeIfAbsent(reason, key -> new LongAdder()).increment();
    }

    private static Tally tally(EntityType<?> type, ResourceKey<Level> dimension) {
        // Both map levels are filled atomically on first use, so concurrent callers share one
        // Tally per type and dimension.
        return TALLIES.computeIfAbsent(type, t -> new ConcurrentHashMap<>())
                .computeIfAbsent(dimension, d -> new Tally());
    }

    /**
     * Returns null for accessors that are neither server accessors nor full levels. Every handler
     * then skips the event without counting it.
     */
    private static @Nullable ResourceKey<Level> dimension(@Nullable LevelAccessor level) {
        if (level instanceof ServerLevelAccessor server) return server.getLevel().dimension();
        if (level instanceof Level real) return real.dimension();
        return null;
    }

    /**
     * LOWEST priority means the lists, verdicts and results seen here are the ones left after all
     * other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPotentialSpawns(LevelEvent.PotentialSpawns event) {
        ResourceKey<Level> dimension = dimension(event.getLevel());
        if (dimension == null) return;
        // Counts each entry, so a type listed twice in one event is counted twice.
        for (MobSpawnSettings.SpawnerData data : event.getSpawnerDataList()) {
            tally(data.type, dimension).listed.increment();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        ResourceKey<Level> dimension = dimension(event.getLevel());
        if (dimension == null) return;
        Tally tally = tally(event.getEntityType(), dimension);
        boolean passed = event.getPlacementCheckResult();
        if (passed) {
            tally.rulesPassed.increment();
            if (event.getSpawnType() == MobSpawnType.NATURAL) tally.naturalRulesPassed.increment();
        } else {
            tally.rulesFailed.increment();
        }
        // Compares the final verdict with the vanilla default. A rule forced to pass counts as
        // both passed and overridden.
        if (passed != event.getDefaultResult()) tally.rulesOverridden.increment();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        // Position checks for entities that are not Mobs are not counted.
        if (!(event.getEntity() instanceof Mob mob)) return;
        ResourceKey<Level> dimension = dimension(event.getLevel());
        if (dimension == null) return;
        Tally tally = tally(mob.getType(), dimension);
        // Only natural spawns count here, but the result breakdown below covers every spawn type.
        if (event.getSpawnType() == MobSpawnType.NATURAL) tally.naturalPositionChecks.increment();
        switch (event.getResult()) {
            case SUCCEED -> tally.positionPassed.increment();
            case FAIL -> tally.positionDenied.increment();
            // Follows the vanilla order, so an obstruction is counted only when the spawn rules
            // pass. Each branch increments exactly one counter.
            default -> {
                // Default result: re-run the vanilla checks to see which one fails.
                if (!mob.checkSpawnRules(event.getLevel(), event.getSpawnType())) {
                    tally.positionMobRules.increment();
                } else if (!mob.checkSpawnObstruction(event.getLevel())) {
                    tally.positionBlocked.increment();
                } else {
                    tally.positionPassed.increment();
                }
            }
        }
    }

    /**
     * receiveCanceled lets this run even after an earlier handler cancelled the event. A cancelled
     * spawn counts only as cancelled, never as spawned.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        ResourceKey<Level> dimension = dimension(event.getLevel());
        if (dimension == null) return;
        Tally tally = tally(event.getEntity().getType(), dimension);
        if (event.isSpawnCancelled()) {
            tally.cancelled.increment();
            return;
        }
        switch (event.getSpawnType()) {
            case NATURAL -> tally.spawnedNatural.increment();
            case CHUNK_GENERATION -> tally.spawnedWorldgen.increment();
            default -> tally.spawnedOther.increment();
        }
    }
}
