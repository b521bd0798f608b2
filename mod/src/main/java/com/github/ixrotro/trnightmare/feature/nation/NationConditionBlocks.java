/*
 * Keeps one saved index of nation condition blocks (shrines, training dummies, wells, kilns,
 * braziers) for every dimension, keyed by block position and grouped by chunk. add and remove
 * change that index and clear the worker bonus cache and the deterrence and guild caches. Queries
 * either scan chunks around a point or walk every entry, and they filter by the nation's chunk
 * ownership. bonus computes and caches a worker's per-kind bonuses, which workBonus, xpBonus and
 * describe read, and xpBonus stamps the day that payTraining later pays EP for. Tick handlers give
 * Spiritrons to players near shrines and refresh block entities that were queued when their chunk
 * loaded.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateRoles;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Nation condition blocks: tracked per dimension in one world-level {@link SavedData}
 * and indexed by chunk. Placement and removal update it directly. Worker lookups
 * cache per worker for {@code conditionBlockCacheTicks}; the cache is cleared on any
 * block change.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationConditionBlocks {

    /**
     * Name under which data() saves and finds the Data instance in the overworld's data storage.
     */
    public static final String FILE_ID = "trnightmare_condition_blocks";

    /** Per-worker bonus cache, cleared on any block change and on server stop. */
    private static final Map<UUID, Bonus> CACHE = new HashMap<>();

    /**
     * Returned without being cached when the worker is not in a ServerLevel, so its timestamp is
     * never compared against game time.
     */
    private static final Bonus ZERO = new Bonus(0f, 0f, 0f, 0f, Long.MIN_VALUE);

    /**
     * Bonus per kind, plus the game time `at` when it was computed, which bonus() uses to judge
     * whether a cached entry is still fresh.
     */
    private record Bonus(float shrine, float dummy, float kiln, float well, long at) {}

    /** Block positions from freshly loaded chunks awaiting a block entity refresh. */
    private static final Map<ResourceKey<Level>, List<Long>> BACKFILL = new HashMap<>();

    /**
     * When a cache miss finds more than this many workers cached, the whole map is wiped instead
     * of evicting entries one by one, which bounds its size.
     */
    private static final int PURGE_SIZE = 4096;

    /**
     * Two views that put and drop keep in step: blocks gives the kind at each position, and chunks
     * groups the same positions by chunk so near() and onChunkLoad only visit relevant chunks.
     * Only blocks is saved; chunks is rebuilt through put during load.
     */
    public static final class Data extends SavedData {
        /** dimension -> (block pos long -> kind). */
        private final Map<ResourceKey<Level>, Map<Long, NationConditionBlock.Kind>> blocks = new HashMap<>();
        /** dimension -> (chunk long -> block pos longs). */
        private final Map<ResourceKey<Level>, Map<Long, List<Long>>> chunks = new HashMap<>();

        /**
         * Reads the "dims" compound, where each key is a dimension id and each value is a list of
         * {pos, kind} entries. Every entry goes through put, so the chunk index is rebuilt as a
         * side effect.
         */
        public static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            CompoundTag dims = tag.getCompound("dims");
            for (String dimKey : dims.getAllKeys()) {
                // A malformed dimension id parses to null, and every entry under it is skipped.
                ResourceLocation dimRes = ResourceLocation.tryParse(dimKey);
                if (dimRes == null) continue;
                ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, dimRes);
                ListTag list = dims.getList(dimKey, Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag e = list.getCompound(i);
                    NationConditionBlock.Kind kind = kind(e.getString("kind"));
                    // Kinds that kind() cannot resolve are dropped silently rather than failing
                    // the load.
                    if (kind != null) data.put(dim, e.getLong("pos"), kind);
                }
            }
            return data;
        }

        /**
         * Writes only the blocks map, storing each kind by key() so that load can resolve it again
         * through kind().
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag dims = new CompoundTag();
            for (Map.Entry<ResourceKey<Level>, Map<Long, NationConditionBlock.Kind>> dimEntry : blocks.entrySet()) {
                ListTag list = new ListTag();
                for (Map.Entry<Long, NationConditionBlock.Kind> e : dimEntry.getValue().entrySet()) {
                    CompoundTag one = new CompoundTag();
                    one.putLong("pos", e.getKey());
                    one.putString("kind", e.getValue().key());
                    list.add(one);
                }
                dims.put(dimEntry.getKey().location().toString(), list);
            }
            tag.put("dims", dims);
            return tag;
        }

        /**
         * Only a position that is new to blocks is appended to its chunk list. Re-putting a
         * position with another kind just replaces the kind, so chunk lists never hold duplicates.
         */
        void put(ResourceKey<Level> dim, long pos, NationConditionBlock.Kind kind) {
            Map<Long, NationConditionBlock.Kind> map =
                    blocks.computeIfAbsent(dim, d -> new HashMap<>());
            if (map.put(pos, kind) == null) {
                chunks.computeIfAbsent(dim, d -> new HashMap<>())
                        .computeIfAbsent(ChunkPos.asLong(BlockPos.of(pos)), c -> new ArrayList<>())
                        .add(pos);
            }
        }

        /**
         * Returns false when the position was not indexed, which lets remove skip setDirty and
         * cache invalidation.
         */
        boolean drop(ResourceKey<Level> dim, long pos) {
            Map<Long, NationConditionBlock.Kind> map = blocks.get(dim);
            if (map == null || map.remove(pos) == null) return false;
            Map<Long, List<Long>> byChunk = chunks.get(dim);
            if (byChunk != null) {
                long chunkKey = ChunkPos.asLong(BlockPos.of(pos));
                List<Long> list = byChunk.get(chunkKey);
                if (list != null) {
                    // The primitive long is boxed to Long here, so this removes by value and not
                    // by list index.
                    list.remove(pos);
                    // Empty chunk lists are removed so that onChunkLoad and near() find nothing
                    // for that chunk.
                    if (list.isEmpty()) byChunk.remove(chunkKey);
                }
            }
            return true;
        }
    }

    private NationConditionBlocks() {}

    /**
     * Shortcut to the nation settings held by NationWards.
     */
    private static NightmareExtraSkillConfig.Nation cfg() {
        return NationWards.config();
    }

    /**
     * Stored in the overworld's storage whatever the caller's dimension, so one instance covers
     * all dimensions. computeIfAbsent reads the saved file through Data::load or starts empty with
     * Data::new.
     */
    public static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load), FILE_ID);
    }

    @Nullable
    private static NationConditionBlock.Kind kind(String key) {
        for (NationConditionBlock.Kind kind : NationConditionBlock.Kind.values()) {
            if (kind.key().equals(key.toLowerCase(Locale.ROOT))) return kind;
        }
        return null;
    }

    // -- lifecycle --

    static void add(ServerLevel level, BlockPos pos, NationConditionBlock.Kind kind) {
        // Always dirties the data and clears every cache, even when the same kind was already
        // indexed at this position.
        Data data = data(level.getServer());
        data.put(level.dimension(), pos.asLong(), kind);
        data.setDirty();
        CACHE.clear();
        NationDeterrence.invalidate();
        NationGuilds.invalidate();
    }

    /**
     * Caches are cleared only when drop actually removed an entry.
     */
    static void remove(ServerLevel level, BlockPos pos) {
        Data data = data(level.getServer());
        if (data.drop(level.dimension(), pos.asLong())) {
            data.setDirty();
            CACHE.clear();
            NationDeterrence.invalidate();
            NationGuilds.invalidate();
        }
    }

    // -- queries --

    /** Positions of {@code kind} blocks within {@code radius}; a null nation ignores ownership. */
    public static List<BlockPos> near(ServerLevel level, BlockPos center, NationConditionBlock.Kind kind,
                                      double radius, @Nullable Nation nation) {
        // Visits the square of chunks within ceil(radius/16) of the centre chunk. Chunks with no
        // entries are skipped, and so are chunks the nation does not own when a nation is given;
        // the rest are filtered by kind and squared distance. Example: radius 20 gives reach 2, a
        // 5x5 chunk square, and a block exactly 20 blocks away passes because 400 <= 400.
        Data index = data(level.getServer());
        Map<Long, List<Long>> byChunk = index.chunks.get(level.dimension());
        Map<Long, NationConditionBlock.Kind> blocks = index.blocks.get(level.dimension());
        List<BlockPos> out = new ArrayList<>();
        // Returns an empty list when this dimension has never held a condition block.
        if (byChunk == null || blocks == null) return out;
        int reach = (int) Math.ceil(radius / 16.0);
        // The arithmetic shift floors for negative coordinates too, so x = -1 maps to chunk -1.
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        double r2 = radius * radius;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                long key = ChunkPos.asLong(cx + x, cz + z);
                List<Long> list = byChunk.get(key);
                // Ownership is checked once per chunk, not once per block.
                if (list == null || (nation != null && !nation.owns(level.dimension(), key))) continue;
                for (long pos : list) {
                    if (blocks.get(pos) != kind) continue;
                    BlockPos at = BlockPos.of(pos);
                    if (at.distSqr(center) <= r2) out.add(at);
                }
            }
        }
        return out;
    }

    /**
     * Walks every indexed block in every dimension, loaded or not, and checks ownership of each
     * block's chunk, so its cost grows with the total number of blocks.
     */
    public static int count(MinecraftServer server, Nation nation, NationConditionBlock.Kind kind) {
        int count = 0;
        for (Map.Entry<ResourceKey<Level>, Map<Long, NationConditionBlock.Kind>> dim : data(server).blocks.entrySet()) {
            for (Map.Entry<Long, NationConditionBlock.Kind> e : dim.getValue().entrySet()) {
                if (e.getValue() == kind && nation.owns(dim.getKey(), ChunkPos.asLong(BlockPos.of(e.getKey())))) count++;
            }
        }
        return count;
    }

    /**
     * Counts, in one pass, every owned block whose kind is already a key of
     * {@code into}.
     */
    static void tally(MinecraftServer server, Nation nation,
                      Map<NationConditionBlock.Kind, Integer> into) {
        // Only kinds the caller has already put into the map as keys are counted; merge adds 1 to
        // the existing value for each owned block.
        for (Map.Entry<ResourceKey<Level>, Map<Long, NationConditionBlock.Kind>> dim : data(server).blocks.entrySet()) {
            for (Map.Entry<Long, NationConditionBlock.Kind> e : dim.getValue().entrySet()) {
                if (into.containsKey(e.getValue())
                        && nation.owns(dim.getKey(), ChunkPos.asLong(BlockPos.of(e.getKey())))) {
                    into.merge(e.getValue(), 1, Integer::sum);
                }
            }
        }
    }

    /**
     * Same full scan as count, but returns dimension-qualified positions.
     */
    public static List<GlobalPos> positions(MinecraftServer server, Nation nation,
                                            NationConditionBlock.Kind kind) {
        List<GlobalPos> out = new ArrayList<>();
        for (Map.Entry<ResourceKey<Level>, Map<Long, NationConditionBlock.Kind>> dim : data(server).blocks.entrySet()) {
            for (Map.Entry<Long, NationConditionBlock.Kind> e : dim.getValue().entrySet()) {
                BlockPos pos = BlockPos.of(e.getKey());
                if (e.getValue() == kind && nation.owns(dim.getKey(), ChunkPos.asLong(pos))) {
                    out.add(GlobalPos.of(dim.getKey(), pos));
                }
            }
        }
        return out;
    }

    /** Raid reduction from the nation's braziers, clamped to [0, min(1, brazierMaxReduction)]. */
    public static double brazierReduction(MinecraftServer server, Nation nation) {
        // Example: 3 braziers at brazierRaidReduction 0.1 with brazierMaxReduction 0.25 gives
        // min(0.25, 0.3) = 0.25. A negative product is raised to 0.
        NightmareExtraSkillConfig.Nation cfg = cfg();
        int braziers = count(server, nation, NationConditionBlock.Kind.BRAZIER);
        return Math.max(0.0, Math.min(Math.min(1.0, cfg.brazierMaxReduction),
                braziers * cfg.brazierRaidReduction));
    }

    /** True when raid warnings are enabled and the nation owns at least one brazier. */
    public static boolean watchful(MinecraftServer server, Nation nation) {
        // When warnings are off, the && short-circuits and the full brazier scan is skipped.
        return cfg().brazierRaidWarning && count(server, nation, NationConditionBlock.Kind.BRAZIER) > 0;
    }

    // -- worker buff --

    /**
     * Work bonus from shrines and wells of the worker's own nation near it, plus
     * kilns and the smith guild bonus for CRAFT, or the warden guild bonus for PATROL.
     */
    public static float workBonus(LivingEntity worker, @Nullable LeaderJob job,
                                  @Nullable ServerPlayer commander) {
        // Adds shrine and well for every job, the kiln only for CRAFT, and one guild bonus for
        // CRAFT or PATROL. Example: shrine 0.1, well 0.05, kiln 0.2 and smith 0.1 for CRAFT gives
        // 0.45. The guild part is looked up on every call and is not held in CACHE.
        Bonus bonus = bonus(worker, commander);
        float jobGuild = 0f;
        // getServer() is null for a client-side entity, and then the guild lookup is skipped.
        if ((job == LeaderJob.CRAFT || job == LeaderJob.PATROL) && worker.getServer() != null) {
            Nation nation = NationOperators.nationOf(worker, commander);
            jobGuild = job == LeaderJob.CRAFT
                    ? NationGuilds.smithCraftBonus(worker.getServer(), nation)
                    : NationGuilds.wardenPatrolBonus(worker.getServer(), nation);
        }
        return bonus.shrine + bonus.well
                + (job == LeaderJob.CRAFT ? bonus.kiln : 0f)
                + jobGuild;
    }

    /** The XP bonus for a worker near its nation's training dummy. */
    public static float xpBonus(LivingEntity worker, @Nullable ServerPlayer commander) {
        // Each positive result overwrites the stamp with the current day, dayTime / 24000, so only
        // the latest day trained is remembered.
        float bonus = bonus(worker, commander).dummy;
        if (bonus > 0f && worker.getServer() != null) {
            // Stamp the day so payTraining can pay for it.
            worker.getPersistentData().putLong(TAG_TRAINED_DAY,
                    worker.getServer().overworld().getDayTime() / 24000L);
        }
        return bonus;
    }

    // -- training dummies pay EP daily, scaled by the worker's own EP --

    private static final String TAG_TRAINED_DAY = "trnightmare_dummy_trained_day";
    /** Paid-day stamp: EP is granted at most once per trained day. */
    private static final String TAG_PAID_DAY = "trnightmare_dummy_paid_day";

    /**
     * Pays EP to each nation's living subordinates that trained by a dummy on an
     * earlier day (stamped by {@link #xpBonus}) and reports the total to the nation.
     */
    static void payTraining(MinecraftServer server, Map<UUID, List<LivingEntity>> subordinatesByNation,
                            long day) {
        // subordinatesByNation is keyed by nation id, and each list is paid independently.
        NightmareExtraSkillConfig.Nation cfg = cfg();
        NationWorldData nationData = NationService.data(server);
        for (Map.Entry<UUID, List<LivingEntity>> entry : subordinatesByNation.entrySet()) {
            int trained = 0;
            double total = 0;
            for (LivingEntity sub : entry.getValue()) {
                CompoundTag tags = sub.getPersistentData();
                // Dead subordinates and subordinates that never trained are skipped.
                if (!sub.isAlive() || !tags.contains(TAG_TRAINED_DAY)) continue;
                long trainedDay = tags.getLong(TAG_TRAINED_DAY);
                // Pay only for finished days, and each trained day at most once.
                if (trainedDay >= day
                        || (tags.contains(TAG_PAID_DAY) && tags.getLong(TAG_PAID_DAY) >= trainedDay))
                    continue;
                // The paid stamp is written before the gain is known, so a day that yields zero
                // gain is still counted as paid. Example: trained 5, paid 4, day 6 pays and stamps
                // 5; a later call with day 6 sees 5 >= 5 and skips.
                tags.putLong(TAG_PAID_DAY, trainedDay);
                double ep = TensuraExistenceCompat.getEP(sub);
                // gain = min(cap, base + EP * fraction), with each setting and the EP raised to at
                // least 0. Example: base 100, fraction 0.01, EP 50,000, cap 400 gives min(400,
                // 600) = 400. A cap of 0 always gives no gain.
                double gain = Math.min(Math.max(0.0, cfg.trainingDummyDailyEpCap),
                        Math.max(0.0, cfg.trainingDummyDailyEp)
                                + Math.max(0.0, ep) * Math.max(0.0, cfg.trainingDummyDailyEpFraction));
                if (gain <= 0) continue;
                TensuraExistenceCompat.setEP(sub, ep + gain);
                trained++;
                total += gain;
            }
            // Broadcasts only when someone gained EP and the nation id still resolves.
            Nation nation = trained > 0 ? nationData.byId(entry.getKey()) : null;
            if (nation != null) {
                // The total is rounded and grouped with commas, so 1234.6 becomes "1,235".
                NationService.broadcast(server, nation, Component.translatable(
                        "trnightmare.nation.msg.dummy_training", trained,
                        String.format(Locale.ROOT, "%,d", Math.round(total)))
                        .withStyle(ChatFormatting.GREEN));
            }
        }
    }

    /**
     * Passes a null commander, so the nation is resolved from the worker alone. It shares the
     * cached Bonus, and guild bonuses are not listed.
     */
    public static void describe(LivingEntity worker, @Nullable LeaderJob job,
                                List<LeaderCommandMenu.Note> notes) {
        Bonus bonus = bonus(worker, null);
        if (bonus.shrine > 0) notes.add(note("shrine", bonus.shrine));
        if (bonus.dummy > 0) notes.add(note("training_dummy", bonus.dummy));
        if (bonus.kiln > 0 && job == LeaderJob.CRAFT) notes.add(note("kiln", bonus.kiln));
        if (bonus.well > 0) notes.add(note("well", bonus.well));
    }

    /**
     * A cached entry is reused only if its time is not in the future and its age is below max(20,
     * conditionBlockCacheTicks). Example: with 100 ticks and at = 1000, lookups reuse it through
     * tick 1099 and recompute at 1100.
     */
    private static Bonus bonus(LivingEntity worker, @Nullable ServerPlayer commander) {
        if (!(worker.level() instanceof ServerLevel level)) return ZERO;
        NightmareExtraSkillConfig.Nation cfg = cfg();
        long now = level.getGameTime();
        Bonus cached = CACHE.get(worker.getUUID());
        if (cached != null && now >= cached.at && now - cached.at < Math.max(20, cfg.conditionBlockCacheTicks)) {
            return cached;
        }
        if (CACHE.size() > PURGE_SIZE) CACHE.clear();

        // A worker with no nation gets all-zero bonuses, and that result is cached too, so repeat
        // lookups skip nationOf until the entry expires.
        Nation nation = NationOperators.nationOf(worker, commander);
        Bonus bonus;
        if (nation == null) {
            bonus = new Bonus(0f, 0f, 0f, 0f, now);
        } else {
            BlockPos pos = worker.blockPosition();
            // One shrine in range is enough and more do not stack. The bonus doubles when the
            // nation has a state faith.
            float shrine = near(level, pos, NationConditionBlock.Kind.SHRINE, cfg.shrineRadius, nation).isEmpty()
                    ? 0f : (float) (cfg.shrineWorkBonus * (nation.stateFaith().isEmpty() ? 1.0 : 2.0));
            float dummy = near(level, pos, NationConditionBlock.Kind.TRAINING_DUMMY, cfg.trainingDummyRadius, nation).isEmpty()
                    ? 0f : (float) cfg.trainingDummyXpBonus;
            float well = near(level, pos, NationConditionBlock.Kind.WELL, cfg.wellRadius, nation).isEmpty()
                    ? 0f : (float) cfg.wellMoraleBonus;
            float kiln = 0f;
            // The kiln positions are kept, not just tested for emptiness, because the salamander
            // check searches around each one.
            List<BlockPos> kilns = near(level, pos, NationConditionBlock.Kind.KILN, cfg.kilnRadius, nation);
            if (!kilns.isEmpty()) {
                // Forge heat or a salamander near any kiln doubles the kiln bonus.
                boolean boosted = WorkingConditions.of(worker).has(WorkingConditions.BuffKind.FORGE_HEAT);
                // The salamander search runs only when forge heat has not already boosted the
                // kiln, and it stops at the first match.
                if (!boosted) {
                    for (BlockPos kiln1 : kilns) {
                        if (salamanderNear(level, kiln1, cfg.kilnRadius)) {
                            boosted = true;
                            break;
                        }
                    }
                }
                kiln = (float) (cfg.kilnCraftBonus * (boosted ? 2.0 : 1.0));
            }
            bonus = new Bonus(shrine, dummy, kiln, well, now);
        }
        CACHE.put(worker.getUUID(), bonus);
        return bonus;
    }

    /**
     * new AABB(pos) is the single block's box, so inflating it by radius searches a cube rather
     * than a sphere.
     */
    private static boolean salamanderNear(ServerLevel level, BlockPos pos, double radius) {
        return !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(radius),
                e -> e.isAlive() && SubordinateRoles.of(e).species().contains(SubordinateRoles.Species.SALAMANDER))
                .isEmpty();
    }

    /**
     * Example: 0.15 formats as "+15%" and -0.05 as "-5%".
     */
    private static LeaderCommandMenu.Note note(String kind, float bonus) {
        return new LeaderCommandMenu.Note("trnightmare.skill.leader.block." + kind,
                List.of(String.format(Locale.ROOT, "%+d%%", Math.round(bonus * 100))), true);
    }

    // -- events --

    /** Queues the known condition blocks of a loaded chunk for a block entity refresh. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Newly generated chunks are skipped. addAll copies the positions into the queue, so later
        // index changes do not alter it.
        if (!(event.getLevel() instanceof ServerLevel level) || event.isNewChunk()) return;
        Data index = data(level.getServer());
        Map<Long, List<Long>> byChunk = index.chunks.get(level.dimension());
        List<Long> list = byChunk == null ? null : byChunk.get(event.getChunk().getPos().toLong());
        if (list != null && !list.isEmpty()) {
            BACKFILL.computeIfAbsent(level.dimension(), d -> new ArrayList<>()).addAll(list);
        }
    }

    /** Periodically restores Spiritrons to nation members standing near one of their shrines. */
    @SubscribeEvent
    public static void onShrinePulse(ServerTickEvent.Post event) {
        // Runs once every max(20, shrineSpiritronIntervalTicks) server ticks, and does nothing
        // when shrineSpiritrons is 0 or less.
        NightmareExtraSkillConfig.Nation cfg = cfg();
        MinecraftServer server = event.getServer();
        if (cfg.shrineSpiritrons <= 0
                || server.getTickCount() % Math.max(20, cfg.shrineSpiritronIntervalTicks) != 0) return;
        NationWorldData nationData = NationService.data(server);
        // Skips the player loop entirely while no nation exists.
        if (nationData.all().isEmpty()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            Nation nation = nationData.nationOf(player.getUUID());
            // Players with no Spiritron capacity, or already at their maximum, are skipped before
            // the shrine search.
            if (nation == null || SpiritronHelper.maxSpiritrons(player) <= 0) continue;
            if (SpiritronHelper.currentSpiritrons(player) >= SpiritronHelper.maxSpiritrons(player)) continue;
            if (!near(player.serverLevel(), player.blockPosition(), NationConditionBlock.Kind.SHRINE,
                    cfg.shrineRadius, nation).isEmpty()) {
                // The amount doubles when the nation has a state faith.
                SpiritronHelper.increaseCurrent(player,
                        cfg.shrineSpiritrons * (nation.stateFaith().isEmpty() ? 1 : 2));
            }
        }
    }

    /** Creates and syncs queued condition block entities that their chunk did not load. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The whole queue is handled in one tick and then emptied. A position whose chunk has
        // unloaded or whose block is gone is dropped, not retried.
        if (BACKFILL.isEmpty()) return;
        MinecraftServer server = event.getServer();
        for (Map.Entry<ResourceKey<Level>, List<Long>> dimEntry : BACKFILL.entrySet()) {
            ServerLevel level = server.getLevel(dimEntry.getKey());
            if (level == null) continue;
            for (long pos : dimEntry.getValue()) {
                BlockPos at = BlockPos.of(pos);
                if (!level.isLoaded(at)) continue;
                if (!(level.getBlockState(at).getBlock() instanceof NationConditionBlock)) continue;
                // Only refresh when the chunk holds no block entity there yet
                if (level.getChunkAt(at).getBlockEntity(at, LevelChunk.EntityCreationType.CHECK) != null) continue;
                // Level.getBlockEntity creates a missing block entity on the chunk, which the
                // CHECK lookup above does not do.
                if (level.getBlockEntity(at) instanceof NationBlockEntity tile) {
                    tile.setChanged();
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.sendBlockUpdated(at, tile.getBlockState(), tile.getBlockState(), 3);
                }
            }
        }
        BACKFILL.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are static and would otherwise carry entries from one server run into the next
        // in the same process.
        CACHE.clear();
        BACKFILL.clear();
    }
}
