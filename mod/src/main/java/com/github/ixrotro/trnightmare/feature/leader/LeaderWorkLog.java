package com.github.ixrotro.trnightmare.feature.leader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks what a leader's workers do: per-worker lifetime category counts, a per-owner
 * daily report posted when the overworld day changes, a lifetime owner meter (tasks,
 * defeated, peak workers), and the offline catch-up — capped to 2h, simulated from the
 * worker's measured actions per active tick, capped to 240 actions, and reported once
 * as an away summary.
 */
public final class LeaderWorkLog {

    /**
     * Ordinals index the count arrays and the lowercase names are the saved NBT keys. Renaming a
     * constant orphans its saved counts.
     */
    public enum Category {
        MINED, CHOPPED, HARVESTED, CAUGHT, DEFEATED, SORTED, BUILT, CRAFTED;

        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * The switch has no default, so a new LeaderJob value will not compile until it is mapped
         * here.
         */
        public static Category of(LeaderJob job) {
            return switch (job) {
                case MINE -> MINED;
                case LUMBERJACK -> CHOPPED;
                case FARM -> HARVESTED;
                case FISH -> CAUGHT;
                case HUNT_FOOD, PATROL -> DEFEATED;
                case ORGANIZE -> SORTED;
                case BUILD, REPAIR -> BUILT;
                case CRAFT -> CRAFTED;
            };
        }
    }

    public static final String STAT_TASKS = "tasks";
    public static final String STAT_DEFEATED = "defeated";
    public static final String STAT_PEAK_WORKERS = "peak_workers";

    private static final String TAG_WORKER_STATS = "trnightmare_leader_stats";
    private static final String TAG_RECENT_YIELD = "trnightmare_leader_recent_yield";
    private static final String TAG_ACTIONS = "trnightmare_leader_actions";
    private static final String TAG_ACTIVE_TICKS = "trnightmare_leader_active_ticks";
    private static final String TAG_LAST_WORK_MILLIS = "trnightmare_leader_last_work_millis";
    private static final String TAG_AWAY_SETTLED = "trnightmare_leader_away_settled";
    private static final String TAG_REPORT_DAY = "trnightmare_leader_report_day";
    private static final String TAG_REPORT = "trnightmare_leader_report";
    private static final String TAG_LIFETIME = "trnightmare_leader_lifetime";
    private static final String TAG_AWAY_FROM = "trnightmare_leader_away_from";
    private static final String TAG_AWAY_TO = "trnightmare_leader_away_to";
    private static final String TAG_AWAY_DUE = "trnightmare_leader_away_due";
    private static final String TAG_AWAY_REPORT = "trnightmare_leader_away_report";

    /** recent produced-stack samples replayed during catch-up */
    private static final int MAX_YIELD_SAMPLES = 16;
    /** away windows shorter than one minute are ignored; at most 2h are simulated */
    private static final long MIN_AWAY_MILLIS = 60_000L;
    private static final long MAX_AWAY_MILLIS = 2L * 60L * 60L * 1000L;
    /** at most 240 simulated actions per away window */
    private static final int MAX_AWAY_ACTIONS = 240;
    /**
     * Simulated work runs at half the worker's measured rate.
     */
    private static final double AWAY_EFFICIENCY = 0.5D;
    /** 10s after joining */
    private static final int AWAY_REPORT_DELAY_TICKS = 200;

    /** The job currently being run, if set; otherwise the worker's assigned job is used. */
    @Nullable
    private static LeaderJob runningJob;

    private LeaderWorkLog() {
    }

    /**
     * While set, this overrides the assigned job of every worker, not just one.
     */
    public static void setRunningJob(@Nullable LeaderJob job) {
        runningJob = job;
    }

    @Nullable
    public static LeaderJob runningJob(LivingEntity worker) {
        return runningJob != null ? runningJob : LeaderJobAssignmentHelper.getAssignedJob(worker);
    }

    /**
     * A real work action: counts one action toward the worker's action total, awards
     * {@link LeaderProgression#awardWork} and job XP, and records it under the job's category.
     */
    public static void credit(LivingEntity worker, int points) {
        LeaderJob job = runningJob(worker);
        // Non-positive points are ignored entirely, so no action is counted either.
        if (job == null || points <= 0) {
            return;
        }
        CompoundTag data = worker.getPersistentData();
        // One action per call regardless of points. Points only drive work awards and XP.
        data.putLong(TAG_ACTIONS, data.getLong(TAG_ACTIONS) + 1L);
        LeaderProgression.awardWork(worker, points);
        LeaderJobExperience.addXp(worker, job, points);
        record(worker, Category.of(job), 1);
    }

    /** Active job time — the denominator of the catch-up rate. */
    public static void noteJobTick(LivingEntity worker, int intervalTicks) {
        CompoundTag data = worker.getPersistentData();
        data.putLong(TAG_ACTIVE_TICKS, data.getLong(TAG_ACTIVE_TICKS) + intervalTicks);
        // Wall-clock time, so it can be compared with the owner's logout and login times.
        data.putLong(TAG_LAST_WORK_MILLIS, System.currentTimeMillis());
    }

    /**
     * FIFO memory of the most recent produced stacks. Catch-up replays only these
     * recorded stacks.
     */
    public static void recordYield(LivingEntity worker, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        CompoundTag data = worker.getPersistentData();
        // getList returns a detached empty list when the key is missing, so the put below is
        // needed.
        var samples = data.getList(TAG_RECENT_YIELD, Tag.TAG_COMPOUND);
        CompoundTag sample = new CompoundTag();
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        sample.putString("id", key.toString());
        sample.putInt("count", stack.getCount());
        samples.add(sample);
        // Trims from the front, keeping only the newest 16 stacks.
        while (samples.size() > MAX_YIELD_SAMPLES) {
            samples.remove(0);
        }
        data.put(TAG_RECENT_YIELD, samples);
    }

    public static int lifetimeCount(LivingEntity worker, Category category) {
        return worker.getPersistentData().getCompound(TAG_WORKER_STATS).getInt(category.key());
    }

    // ---- owner-side state -------------------------------------------------------

    /** Lifetime owner meter — {@link #STAT_TASKS} / {@link #STAT_DEFEATED} /
     *  {@link #STAT_PEAK_WORKERS}. */
    public static long lifetime(ServerPlayer owner, String stat) {
        return persisted(owner).getCompound(TAG_LIFETIME).getLong(stat);
    }

    public static void notePeakWorkers(ServerPlayer owner, int count) {
        CompoundTag tag = persisted(owner).getCompound(TAG_LIFETIME);
        // The peak only ever rises. The tag is put back only when it changes.
        if (count > tag.getLong(STAT_PEAK_WORKERS)) {
            tag.putLong(STAT_PEAK_WORKERS, count);
            persisted(owner).put(TAG_LIFETIME, tag);
        }
    }

    /** Today's counts of all the owner's workers, indexed by {@link Category#ordinal()}. */
    public static int[] todayCounts(ServerPlayer owner) {
        // Rolls over first so that counts from a finished day are not returned as today's.
        rollover(owner);
        CompoundTag report = persisted(owner).getCompound(TAG_REPORT);
        int[] counts = new int[Category.values().length];
        for (Category category : Category.values()) {
            counts[category.ordinal()] = report.getInt(category.key());
        }
        return counts;
    }

    /** Chat summary lines: only non-zero categories, empty stays null. */
    @Nullable
    public static Component formatCounts(int[] counts) {
        MutableComponent line = null;
        for (Category category : Category.values()) {
            int count = counts[category.ordinal()];
            if (count <= 0) {
                continue;
            }
            Component entry = Component.translatable(
                    "trnightmare.skill.leader.report." + category.key(), count);
            line = line == null
                    ? Component.empty().append(entry)
                    : line.append(Component.literal(", ")).append(entry);
        }
        return line;
    }

    /** Per player tick: rolls the daily report (posting it into chat when the day changes)
     *  and sends the away report once its delay has elapsed. */
    public static void tickOwner(ServerPlayer owner) {
        rollover(owner);
        CompoundTag tag = persisted(owner);
        long due = tag.getLong(TAG_AWAY_DUE);
        // A due time of zero or below means no summary is pending.
        if (due <= 0L || owner.serverLevel().getGameTime() < due) {
            return;
        }
        // Both keys are removed before sending, so the away summary is shown at most once. It is
        // still cleared when it is all zero and nothing is sent.
        tag.remove(TAG_AWAY_DUE);
        int[] counts = readCounts(tag.getCompound(TAG_AWAY_REPORT));
        tag.remove(TAG_AWAY_REPORT);
        Component line = formatCounts(counts);
        if (line != null) {
            long from = tag.getLong(TAG_AWAY_FROM);
            // Shows the player's whole absence capped at 2h, not each worker's shorter simulated
            // time.
            long away = Math.min(MAX_AWAY_MILLIS, tag.getLong(TAG_AWAY_TO) - from);
            owner.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.leader.report.away", formatDuration(away), line));
        }
    }

    public static void onLogout(ServerPlayer owner) {
        CompoundTag tag = persisted(owner);
        // Clearing the login time makes catchUp reject the window until the next login sets it
        // again.
        tag.putLong(TAG_AWAY_FROM, System.currentTimeMillis());
        tag.remove(TAG_AWAY_TO);
    }

    public static void onLogin(ServerPlayer owner) {
        CompoundTag tag = persisted(owner);
        // Zero means this player has never logged out, so there is no window to report.
        if (tag.getLong(TAG_AWAY_FROM) <= 0L) {
            return; // no logout recorded yet
        }
        tag.putLong(TAG_AWAY_TO, System.currentTimeMillis());
        tag.putLong(TAG_AWAY_DUE, owner.serverLevel().getGameTime() + AWAY_REPORT_DELAY_TICKS);
        // Clears any stale summary so that catch-ups after this login fill a fresh one.
        tag.remove(TAG_AWAY_REPORT);
    }

    /**
     * Works through an away window once for one worker and returns the produced items for
     * the caller. Rate: lifetime actions divided by active ticks, times
     * {@link #AWAY_EFFICIENCY}, capped to {@link #MAX_AWAY_ACTIONS}. The recorded yield
     * samples are repeated in FIFO order, one per simulated action.
     */
    public static List<ItemStack> catchUp(LivingEntity worker, ServerPlayer owner, LeaderJob job) {
        CompoundTag ownerTag = persisted(owner);
        long from = ownerTag.getLong(TAG_AWAY_FROM);
        long to = ownerTag.getLong(TAG_AWAY_TO);
        CompoundTag data = worker.getPersistentData();
        // Each away window is settled at most once per worker, keyed by its logout time. The
        // marker is written before the remaining checks, so a window that yields nothing is still
        // treated as done.
        if (from <= 0L || to <= from || data.getLong(TAG_AWAY_SETTLED) == from) {
            return List.of();
        }
        data.putLong(TAG_AWAY_SETTLED, from);

        long lastWork = data.getLong(TAG_LAST_WORK_MILLIS);
        if (lastWork <= 0L) {
            return List.of();
        }
        // Away time starts at logout or at the worker's last work, whichever is later.
        long awayMillis = Math.min(MAX_AWAY_MILLIS, to - Math.max(lastWork, from));
        long lifetimeActions = data.getLong(TAG_ACTIONS);
        long activeTicks = data.getLong(TAG_ACTIVE_TICKS);
        if (awayMillis < MIN_AWAY_MILLIS || lifetimeActions <= 0L || activeTicks <= 0L) {
            return List.of();
        }
        // Ticks are 50 ms. Example: 2h is 144,000 ticks; at 0.01 actions per tick and half
        // efficiency that gives 720, capped to 240. Ten minutes at 0.005 gives 12,000 × 0.005 ×
        // 0.5 = 30.
        double actionsPerTick = (double) lifetimeActions / activeTicks;
        int actions = (int) Math.min(MAX_AWAY_ACTIONS,
                Math.floor(awayMillis / 50.0D * actionsPerTick * AWAY_EFFICIENCY));
        if (actions <= 0) {
            return List.of();
        }

        Category category = Category.of(job);
        // The away report adds up across all workers caught up in this window. It is put back
        // because getCompound returns a detached empty tag when the key is missing.
        CompoundTag awayReport = ownerTag.getCompound(TAG_AWAY_REPORT);
        awayReport.putInt(category.key(), awayReport.getInt(category.key()) + actions);
        ownerTag.put(TAG_AWAY_REPORT, awayReport);
        // Like credit, this updates the worker's stats and, if the owner is online, the daily
        // report and lifetime meter. Here the amount is the whole batch of actions.
        record(worker, category, actions);
        LeaderProgression.awardWork(worker, actions);
        LeaderJobExperience.addXp(worker, job, actions);
        ListTag samples = data.getList(TAG_RECENT_YIELD, Tag.TAG_COMPOUND);
        List<ItemStack> produced = new ArrayList<>();
        if (samples.isEmpty()) {
            return produced;
        }
        // Samples repeat in order. With 16 samples and 240 actions, each sample is produced 15
        // times.
        for (int i = 0; i < actions; i++) {
            CompoundTag sample = samples.getCompound(i % samples.size());
            ResourceLocation key = ResourceLocation.tryParse(sample.getString("id"));
            // Unparsable or unregistered ids resolve to air and are skipped. A stored count below
            // 1 is raised to 1.
            Item item = key == null ? Items.AIR : BuiltInRegistries.ITEM.get(key);
            if (item != Items.AIR) {
                produced.add(new ItemStack(item, Math.max(1, sample.getInt("count"))));
            }
        }
        return produced;
    }

    // ---- internals --------------------------------------------------------------

    private static void record(LivingEntity worker, Category category, int amount) {
        CompoundTag data = worker.getPersistentData();
        CompoundTag stats = data.getCompound(TAG_WORKER_STATS);
        stats.putInt(category.key(), stats.getInt(category.key()) + amount);
        data.put(TAG_WORKER_STATS, stats);

        ServerPlayer owner = onlineOwner(worker);
        if (owner == null) {
            return; // owner offline: only the worker's own stats are updated
        }
        // Rolls over first so this amount lands in the current day's report, not the previous one.
        rollover(owner);
        CompoundTag ownerTag = persisted(owner);
        CompoundTag report = ownerTag.getCompound(TAG_REPORT);
        report.putInt(category.key(), report.getInt(category.key()) + amount);
        ownerTag.put(TAG_REPORT, report);
        CompoundTag life = ownerTag.getCompound(TAG_LIFETIME);
        life.putLong(STAT_TASKS, life.getLong(STAT_TASKS) + amount);
        if (category == Category.DEFEATED) {
            life.putLong(STAT_DEFEATED, life.getLong(STAT_DEFEATED) + amount);
        }
        ownerTag.put(TAG_LIFETIME, life);
    }

    /** Day bucket = overworld day time / 24000; on change the report is posted into chat
     *  and restarts — the first observed bucket only starts the report. */
    private static void rollover(ServerPlayer owner) {
        CompoundTag tag = persisted(owner);
        // One day is 24,000 ticks. For example, a day time of 50,000 falls in bucket 2.
        long day = owner.getServer().overworld().getDayTime() / 24000L;
        if (!tag.contains(TAG_REPORT_DAY)) {
            tag.putLong(TAG_REPORT_DAY, day);
            return;
        }
        if (tag.getLong(TAG_REPORT_DAY) == day) {
            return;
        }
        Component line = formatCounts(readCounts(tag.getCompound(TAG_REPORT)));
        if (line != null) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.leader.report.daily", line));
        }
        // The old report is dropped before the new day is stamped, so counts never carry into the
        // next day.
        tag.remove(TAG_REPORT);
        tag.putLong(TAG_REPORT_DAY, day);
    }

    private static int[] readCounts(CompoundTag tag) {
        int[] counts = new int[Category.values().length];
        for (Category category : Category.values()) {
            counts[category.ordinal()] = tag.getInt(category.key());
        }
        return counts;
    }

    private static Component formatDuration(long millis) {
        // At least one minute is shown. 90 s shows as 0h 1m, and 7,200,000 ms as 2h 0m.
        long minutes = Math.max(1L, millis / 60000L);
        return Component.translatable("trnightmare.skill.leader.duration", minutes / 60L, minutes % 60L);
    }

    @Nullable
    private static ServerPlayer onlineOwner(LivingEntity worker) {
        UUID ownerId = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        // Returns null on a client level or when the owner is not on this server.
        return ownerId == null || !(worker.level() instanceof ServerLevel level)
                ? null
                : level.getServer().getPlayerList().getPlayer(ownerId);
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Player.PERSISTED_NBT_TAG is the sub-tag copied to the player after respawn. Keeping
        // owner state here lets it survive death.
        if (!data.contains(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            data.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.getCompound(Player.PERSISTED_NBT_TAG);
    }
}
