package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderToolSupply;
import com.github.ixrotro.trnightmare.world.FaithWorldData;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the working buffs a leader's workers receive from skills, faith and other registered
 * sources. Contributions are gathered per worker group, merged by {@code (kind, key)}, and the
 * {@link BuffKind#slotted() slotted} kinds compete for a limited number of group-buff slots.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class WorkingConditions {

    private WorkingConditions() {
    }

    /** Adds a source that contributes buffs for each member of a group. */
    public static void registerMemberSource(MemberSource source) {
        // Sources run in registration order for every member. Registering a source twice runs it
        // twice. The copy-on-write list lets registration happen while a compute is iterating.
        MEMBER_SOURCES.add(source);
    }

    public static void registerGroupSource(GroupSource source) {
        GROUP_SOURCES.add(source);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Kinds of buff, and which of them pay a group-buff slot
    // ══════════════════════════════════════════════════════════════════════

    public enum BuffKind {
        JOB_SKILL                   (true),
        WORK_RANGE                  (true),
        WORK_XP                     (true),
        MAJESTY                     (true),
        THOUGHT_ACCELERATION        (true),
        TOOLLESS                    (true),
        FAITH                       (false),
        DANGER_SENSE                (false),
        WORK_SPEED                  (true),
        WATER_WORK                  (true),
        /**
         * Not exposed, unlike every other kind.
         */
        FORGE_HEAT                  (false, false),
        MASS_BREAK                  (false),
        MOB_CAPTURE                 (false),
        TRANSPORT                   (false),
        MOUNT                       (false),
        TELEPATHY                   (false),
        TELEPORT                    (false),
        SPECIALIST                  (false);

        private final boolean slotted;
        private final boolean exposed;

        /** Whether this buff is an on/off ability rather than a magnitude. */
        public boolean flag() {
            // These kinds are on/off abilities. DANGER_SENSE is also contributed with a fixed
            // magnitude of 1, but it is not listed here.
            return this == MASS_BREAK || this == MOB_CAPTURE || this == TRANSPORT || this == MOUNT
                    || this == TELEPATHY || this == TELEPORT;
        }

        BuffKind(boolean slotted) {
            this(slotted, true);
        }

        BuffKind(boolean slotted, boolean exposed) {
            this.slotted = slotted;
            this.exposed = exposed;
        }

        /** Whether this buff spends one of the group's slots. */
        public boolean slotted() {
            return slotted;
        }

        public boolean exposed() {
            return exposed;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Data
    // ══════════════════════════════════════════════════════════════════════

    /**
     * One buff's effect: a magnitude per {@link LeaderJob} plus a per-kind {@link #key()} so two
     * sources with different keys both survive into the set.
     *
     * <p>Buffs that are the same for every job are built with {@link #all}; buffs that only help
     * some jobs are built with {@link #jobs} and are zero for the rest.</p>
     */
    public static final class Contribution {
        private final BuffKind kind;
        private final String key;
        private final float[] magnitudes; // indexed by LeaderJob.ordinal()

        private Contribution(BuffKind kind, String key, float[] magnitudes) {
            this.kind = kind;
            this.key = key;
            this.magnitudes = magnitudes;
        }

        /** A buff that is the same whatever the worker is doing. */
        public static Contribution all(BuffKind kind, float magnitude) {
            return all(kind, "", magnitude);
        }

        public static Contribution all(BuffKind kind, String key, float magnitude) {
            // One slot per LeaderJob, indexed by ordinal.
            float[] m = new float[LeaderJob.values().length];
            Arrays.fill(m, magnitude);
            return new Contribution(kind, key, m);
        }

        /** A buff that only helps with the jobs it names. */
        public static Contribution jobs(BuffKind kind, String key, Map<LeaderJob, Float> perJob) {
            float[] m = new float[LeaderJob.values().length];
            // Jobs not named in the map keep a magnitude of zero.
            perJob.forEach((job, magnitude) -> m[job.ordinal()] = magnitude);
            return new Contribution(kind, key, m);
        }

        public BuffKind kind() {
            return kind;
        }

        public String key() {
            return key;
        }

        /** What it is worth when {@code job} is being done; {@code null} asks for its {@link #peak()}. */
        public float magnitude(@Nullable LeaderJob job) {
            // With a null job, bonus() sums each contribution's peak, even if those peaks come
            // from different jobs.
            return job == null ? peak() : magnitudes[job.ordinal()];
        }

        /** Its largest value over all jobs. */
        public float peak() {
            float peak = 0;
            for (float value : magnitudes) {
                peak = Math.max(peak, value);
            }
            return peak;
        }

        private String identity() {
            return kind.name() + "|" + key;
        }

        private Contribution strongest(Contribution other) {
            float[] merged = new float[magnitudes.length];
            for (int i = 0; i < merged.length; i++) {
                merged[i] = Math.max(magnitudes[i], other.magnitudes[i]);
            }
            return new Contribution(kind, key, merged);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Members — one worker of one group, as the sources below see it
    // ══════════════════════════════════════════════════════════════════════

    /**
     * One worker, in the terms a source needs: the level it stands in, its effective job, its
     * owner and its role.
     */
    public record Member(
            ServerLevel level,
            LivingEntity entity,
            @Nullable LeaderJob job,
            @Nullable ServerPlayer owner,
            SubordinateRoles.Role role) {
    }

    /**
     * The group as {@link GroupSource group sources} see it: its owner and every resolved member.
     * A worker that belongs to no group is computed alone and carries {@link #index() -1}.
     */
    public record Group(ServerLevel level, @Nullable UUID ownerId, @Nullable ServerPlayer owner, int index,
                        List<Member> members) {
        public boolean solo() {
            return index < 0;
        }
    }

    @FunctionalInterface
    public interface MemberSource {
        void contribute(Member member, Consumer<Contribution> out);
    }

    @FunctionalInterface
    public interface GroupSource {
        void contribute(Group group, Consumer<Contribution> out);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Conditions — what a worker can feel
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Everything one worker's group currently provides: the active contributions, the slot count and
     * the roles of its members. Contributions are merged by {@code (kind, key)}: distinct keys of the
     * same kind stack, while the same key keeps only its strongest value per job.
     */
    public static final class Conditions {
        /**
         * Returned only for workers outside a server level. It is never stored in the cache.
         */
        static final Conditions EMPTY = new Conditions(List.of(), 0, Long.MIN_VALUE, List.of());

        private final List<Contribution> active;
        private final EnumMap<BuffKind, List<Contribution>> byKind = new EnumMap<>(BuffKind.class);
        private final int slots;
        private final long computedAt;
        private final List<SubordinateRoles.Role> roster;

        private Conditions(List<Contribution> active, int slots, long computedAt,
                           List<SubordinateRoles.Role> roster) {
            this.active = Collections.unmodifiableList(active);
            this.slots = slots;
            this.computedAt = computedAt;
            this.roster = Collections.unmodifiableList(roster);
            for (Contribution contribution : active) {
                byKind.computeIfAbsent(contribution.kind(), k -> new ArrayList<>()).add(contribution);
            }
        }

        /** The roles of every member of the group. */
        public List<SubordinateRoles.Role> roster() {
            return roster;
        }

        /** How many members have a role matching {@code role}. */
        public int count(Predicate<SubordinateRoles.Role> role) {
            int n = 0;
            for (SubordinateRoles.Role member : roster) {
                if (role.test(member)) n++;
            }
            return n;
        }

        /** Whether anyone in the group is a {@link SubordinateRoles.Role#canHandle() handler}. */
        public boolean hasHandler() {
            for (SubordinateRoles.Role member : roster) {
                if (member.canHandle()) return true;
            }
            return false;
        }

        /** Whether an active contribution of {@code kind} carries the key {@code skill}. */
        public boolean hasKey(BuffKind kind, String skill) {
            List<Contribution> all = byKind.get(kind);
            if (all != null) {
                for (Contribution c : all) {
                    if (c.key().equals(skill)) return true;
                }
            }
            return false;
        }

        /** Sum of every active kind-{@code kind} contribution as seen by {@code job}. */
        public float bonus(BuffKind kind, @Nullable LeaderJob job) {
            List<Contribution> all = byKind.get(kind);
            if (all == null) {
                return 0.0F;
            }
            float sum = 0.0F;
            for (Contribution c : all) {
                sum += c.magnitude(job);
            }
            return sum;
        }

        /** Whether the active contributions of {@code kind} add anything for {@code job}. */
        public boolean has(BuffKind kind, @Nullable LeaderJob job) {
            return bonus(kind, job) > 0.0F;
        }

        /** {@link #has} without naming a job — presence of any contribution of {@code kind}. */
        public boolean has(BuffKind kind) {
            // True whenever a contribution of this kind is active, even if it is zero for the job
            // in question.
            return byKind.containsKey(kind);
        }

        /** The active contributions — unslotted ones first, then the slot winners. */
        public List<Contribution> active() {
            return active;
        }

        public int slots() {
            return slots;
        }

        /**
         * Counts the slot winners, which is at most slots().
         */
        public int usedSlots() {
            int used = 0;
            for (Contribution contribution : active) {
                if (contribution.kind().slotted()) {
                    used++;
                }
            }
            return used;
        }
    }

    /** Where a group's conditions are cached: the owner and group index, or a single worker. */
    private record GroupId(@Nullable UUID owner, int group, @Nullable UUID solo) {
        @Nullable
        public UUID owner() { return owner; }
        @Nullable
        public UUID solo() { return solo; }
    }

    /** One owner's group assignments, rebuilt once the refresh window has passed. */
    private static final class OwnerIndex {
        final long builtAt;
        final Map<UUID, Integer> groupOf = new HashMap<>();
        final Map<Integer, List<UUID>> members = new HashMap<>();

        OwnerIndex(long builtAt) {
            this.builtAt = builtAt;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  State
    // ══════════════════════════════════════════════════════════════════════

    /** The normal and strong boost tags, per job. */
    private static final Map<LeaderJob, TagKey<ManasSkill>> BOOST_TAGS = new EnumMap<>(LeaderJob.class);
    private static final Map<LeaderJob, TagKey<ManasSkill>> STRONG_BOOST_TAGS = new EnumMap<>(LeaderJob.class);
    private static final TagKey<ManasSkill> SENSE = condition("sense");
    private static final TagKey<ManasSkill> SENSE_STRONG = condition("sense_strong");
    private static final TagKey<ManasSkill> INSIGHT = condition("insight");
    private static final TagKey<ManasSkill> INSIGHT_STRONG = condition("insight_strong");
    private static final TagKey<ManasSkill> MAJESTY = condition("majesty");
    private static final TagKey<ManasSkill> THOUGHT_ACCELERATION = condition("thought_acceleration");
    private static final TagKey<ManasSkill> TOOLLESS = condition("toolless");
    private static final TagKey<ManasSkill> DANGER_SENSE = condition("danger_sense");
    private static final int PURGE_TICKS = 1200;
    private static final List<LeaderJob> SCANNING_JOBS = List.of(
            LeaderJob.MINE, LeaderJob.LUMBERJACK, LeaderJob.FARM,
            LeaderJob.FISH, LeaderJob.HUNT_FOOD, LeaderJob.PATROL,
            LeaderJob.ORGANIZE);

    private static final List<MemberSource> MEMBER_SOURCES = new CopyOnWriteArrayList<>();
    private static final List<GroupSource> GROUP_SOURCES = new CopyOnWriteArrayList<>();

    static {
        for (LeaderJob job : LeaderJob.values()) {
            String path = job.name().toLowerCase(Locale.ROOT);
            BOOST_TAGS.put(job, TagKey.create(SkillAPI.getSkillRegistryKey(),
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "leader_boost/" + path)));
            STRONG_BOOST_TAGS.put(job, TagKey.create(SkillAPI.getSkillRegistryKey(),
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "leader_boost_strong/" + path)));
        }
        registerMemberSource(WorkingConditions::skillContributions);
        registerMemberSource(WorkingConditions::faithContributions);
        registerGroupSource(SubordinateBuffs::groupContributions);
    }

    /** Owner → group assignments, and group → cached conditions. */
    private static final Map<UUID, OwnerIndex> OWNERS = new HashMap<>();
    private static final Map<GroupId, Conditions> GROUPS = new HashMap<>();

    /** {@code owner → kind → last game tick} a contribution of that kind was seen in one of the owner's groups. */
    private static final Map<UUID, EnumMap<BuffKind, Long>> SIGHTINGS = new HashMap<>();

    // ══════════════════════════════════════════════════════════════════════
    //  The read path
    // ══════════════════════════════════════════════════════════════════════

    public static NightmareExtraSkillConfig.Leader config() {
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Leader;
    }

    /**
     * Everything {@code worker} can feel: the conditions of its owner's group it belongs to, or of
     * itself alone when it is in no group. Results are cached for {@code groupBuffRefreshTicks}.
     */
    public static Conditions of(LivingEntity worker) {
        // Non-server levels get the shared empty conditions, which are never cached.
        if (!(worker.level() instanceof ServerLevel own)) {
            return Conditions.EMPTY;
        }
        long now = own.getGameTime();
        NightmareExtraSkillConfig.Leader cfg = config();
        // Clamped to 1 because a window of 0 or less would make fresh() always false and force a
        // recompute on every call.
        int refresh = Math.max(1, cfg.groupBuffRefreshTicks);

        UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        ServerPlayer ownerPlayer = owner == null ? null
                : own.getServer().getPlayerList().getPlayer(owner);
        // When the owner is offline there is no index, so the worker is computed alone even if it
        // has a group assignment.
        OwnerIndex index = ownerPlayer == null ? null : index(ownerPlayer, now, refresh);

        int group = index == null
                ? -1 : index.groupOf.getOrDefault(worker.getUUID(), -1);
        // Solo entries carry the worker's UUID so each ungrouped worker caches separately. They
        // also keep the owner so invalidate() clears them too.
        GroupId id = group >= 0
                ? new GroupId(owner, group, null)
                : new GroupId(owner, -1, worker.getUUID());
        Conditions cached = GROUPS.get(id);
        if (cached != null && fresh(cached.computedAt, now, refresh)) {
            return cached;
        }
        List<LivingEntity> members = group >= 0
                ? resolve(own.getServer(), index.members.get(group), worker)
                : List.of(worker);
        // The result is cached under the group key and shared by every member, although only the
        // calling worker's level and time are used to build it.
        Conditions computed = compute(own, owner, ownerPlayer, group, members, now);
        GROUPS.put(id, computed);
        return computed;
    }

    /** Sum of {@code job}'s kind-{@code kind} boosts currently felt by {@code worker}. */
    public static float bonus(LivingEntity worker, @Nullable LeaderJob job, BuffKind kind) {
        return of(worker).bonus(kind, job);
    }

    /** {@code 1 + bonus}. */
    public static float multiplier(LivingEntity worker, @Nullable LeaderJob job, BuffKind kind) {
        // A bonus of 0.25 gives 1.25, and no bonus gives 1.
        return 1.0F + bonus(worker, job, kind);
    }

    /** Whether any kind-{@code kind} contribution is active for {@code worker}. */
    public static boolean has(LivingEntity worker, BuffKind kind) {
        return of(worker).has(kind);
    }

    /** {@link #has} for one job. */
    public static boolean has(LivingEntity worker, @Nullable LeaderJob job, BuffKind kind) {
        return of(worker).has(kind, job);
    }

    /** Drop {@code owner}'s cached assignments and conditions. */
    public static void invalidate(UUID owner) {
        OWNERS.remove(owner);
        // Removes grouped and solo entries alike, since both record the owner.
        GROUPS.keySet().removeIf(id -> owner.equals(id.owner()));
    }

    /** Whether a {@code kind} contribution was seen for {@code owner} within {@code window} ticks of {@code now}. */
    public static boolean sightedRecently(UUID owner, BuffKind kind, long now, long window) {
        EnumMap<BuffKind, Long> seen = SIGHTINGS.get(owner);
        Long at = seen == null ? null : seen.get(kind);
        // Unlike fresh(), the window here is inclusive: a sighting at 100 with window 20 still
        // counts at now = 120 but not at 121. A sighting later than now reports false.
        return at != null && now >= at && now - at <= window;
    }

    /** The job {@code worker} is working on: its fallback job while that is active, else its assigned job. */
    @Nullable
    public static LeaderJob effectiveJob(LivingEntity worker) {
        LeaderJob fallback = LeaderJobAssignmentHelper.getFallbackJob(worker);
        if (fallback != null && LeaderJobAssignmentHelper.isFallbackActive(worker)) {
            return fallback;
        }
        return LeaderJobAssignmentHelper.getAssignedJob(worker);
    }

    /** Whether {@code skill} carries a normal or strong boost tag for {@code job}. */
    public static boolean boostsJob(ManasSkillInstance skill, LeaderJob job) {
        return !skill.isTemporarySkill() && (skill.is(BOOST_TAGS.get(job)) || skill.is(STRONG_BOOST_TAGS.get(job)));
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Cache upkeep
    // ══════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once every PURGE_TICKS server ticks, and not at all while both caches are empty.
        if (event.getServer().getTickCount() % PURGE_TICKS != 0
                || (OWNERS.isEmpty() && GROUPS.isEmpty())) {
            return;
        }
        long now = event.getServer().overworld().getGameTime();
        long stale = Math.max(1, config().groupBuffRefreshTicks) * 4L;
        // Purged entries are those older than four refresh windows. With a refresh of 20 ticks,
        // anything older than 80 ticks or stamped later than now is dropped. Sightings are only
        // cleared when the server stops.
        OWNERS.values().removeIf(index -> !fresh(index.builtAt, now, stale));
        GROUPS.values().removeIf(conditions -> !fresh(conditions.computedAt, now, stale));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        OWNERS.clear();
        GROUPS.clear();
        SIGHTINGS.clear();
    }

    private static boolean fresh(long at, long now, long window) {
        // The window is exclusive and a timestamp ahead of now counts as stale: with at = 100 and
        // window = 20, only now = 100..119 is fresh.
        return now >= at && now - at < window;
    }

    private static OwnerIndex index(ServerPlayer owner, long now, int refresh) {
        OwnerIndex index = OWNERS.get(owner.getUUID());
        if (index != null && fresh(index.builtAt, now, refresh)) {
            return index;
        }
        // Rebuilding the assignments drops every cached group of this owner.
        UUID ownerId = owner.getUUID();
        // Group indices can mean different members after a rebuild, so cached conditions keyed by
        // the old indices must go before the new index is stored.
        GROUPS.keySet().removeIf(id -> ownerId.equals(id.owner()));
        index = new OwnerIndex(now);
        // Each worker UUID maps to one group, and the member lists are built in the order the
        // assignments are iterated.
        for (Map.Entry<UUID, Integer> member : LeaderGroupHelper.groupAssignments(owner).entrySet()) {
            index.groupOf.put(member.getKey(), member.getValue());
            index.members.computeIfAbsent(member.getValue(), g -> new ArrayList<>()).add(member.getKey());
        }
        OWNERS.put(ownerId, index);
        return index;
    }

    /**
     * Resolve a group's member UUIDs to live entities, searching every level. The worker itself is
     * always first in the result.
     */
    private static List<LivingEntity> resolve(MinecraftServer server, @Nullable List<UUID> ids, LivingEntity self) {
        List<LivingEntity> entities = new ArrayList<>();
        // The calling worker is always included and always first, whether or not its id is in the
        // list.
        entities.add(self);
        if (ids == null) {
            return entities;
        }
        for (UUID id : ids) {
            // Skipping the worker's own id avoids adding it twice.
            if (id.equals(self.getUUID())) {
                continue;
            }
            for (ServerLevel level : server.getAllLevels()) {
                // The first level holding the id decides; dead or non-living entities are skipped.
                Entity entity = level.getEntity(id);
                if (entity == null) continue;
                if (entity instanceof LivingEntity living && living.isAlive()) entities.add(living);
                // The first level that holds the id decides, even when the entity there is dead or
                // not living. Other levels are then not searched.
                break;
            }
        }
        return entities;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Aggregation
    // ══════════════════════════════════════════════════════════════════════

    private static Conditions compute(ServerLevel level, @Nullable UUID ownerId,
                                      @Nullable ServerPlayer owner, int group,
                                      List<LivingEntity> members, long now) {
        NightmareExtraSkillConfig.Leader cfg = config();

        List<Member> resolved = new ArrayList<>(members.size());
        // The slot count grows with the highest job rank in the group.
        int topRank = 0;
        for (LivingEntity entity : members) {
            // Each member keeps its own level when it stands in a different one. The group's level
            // is only the fallback.
            ServerLevel memberLevel = entity.level() instanceof ServerLevel sl ? sl : level;
            LeaderJob effective = effectiveJob(entity);
            if (effective != null) {
                // Members with no effective job add nothing to the rank.
                topRank = Math.max(topRank, LeaderJobExperience.rank(entity, effective));
            }
            resolved.add(new Member(memberLevel, entity, effective, owner, SubordinateRoles.of(entity)));
        }

        Map<String, Contribution> observed = new LinkedHashMap<>();
        Consumer<Contribution> sink = candidate -> {
            // A null candidate, or one whose every magnitude is zero or negative, is dropped, so
            // every stored contribution has a positive peak.
            if (candidate != null && candidate.peak() > 0) {
                // Same kind and key merge to the per-job maximum, not the sum: [0.2, 0] and [0.1,
                // 0.3] become [0.2, 0.3]. Only distinct keys stack when bonus() adds them up.
                observed.merge(candidate.identity(), candidate, Contribution::strongest);
            }
        };

        for (Member member : resolved) {
            for (MemberSource source : MEMBER_SOURCES) {
                source.contribute(member, sink);
            }
        }
        Group shared = new Group(level, ownerId, owner, group, Collections.unmodifiableList(resolved));
        for (GroupSource source : GROUP_SOURCES) {
            source.contribute(shared, sink);
        }

        // Remember when each kind was last seen for this owner, before slots are handed out.
        if (ownerId != null && !observed.isEmpty()) {
            EnumMap<BuffKind, Long> seen = SIGHTINGS.computeIfAbsent(ownerId, k -> new EnumMap<>(BuffKind.class));
            for (Contribution fact : observed.values()) {
                seen.put(fact.kind(), now);
            }
        }

        // Negative results clamp to zero. Example: base 1, perRank 1, topRank 2 gives 3 slots.
        int slots = Math.max(0, cfg.groupBuffSlotsBase + cfg.groupBuffSlotsPerRank * topRank);
        List<Contribution> active = new ArrayList<>();
        List<Contribution> candidates = new ArrayList<>();
        for (Contribution candidate : observed.values()) {
            if (candidate.kind().slotted()) {
                candidates.add(candidate);
            } else {
                active.add(candidate);
            }
        }
        // Slotted buffs are ranked by how much they help the jobs the members actually do;
        // ties fall back to kind order, then key.
        Map<Contribution, Float> strength = new HashMap<>();
        for (Contribution candidate : candidates) {
            strength.put(candidate, score(candidate, resolved));
        }
        // Sorted by descending score. Equal scores fall back to BuffKind declaration order, then
        // to key, so the winners do not depend on source order.
        candidates.sort(Comparator.comparingDouble((Contribution c) -> -strength.get(c))
                .thenComparingInt(c -> c.kind().ordinal())
                .thenComparing(Contribution::key));
        // When there are fewer candidates than slots, all of them become active.
        int spent = Math.min(slots, candidates.size());
        for (int i = 0; i < spent; i++) {
            active.add(candidates.get(i));
        }
        List<SubordinateRoles.Role> roster = new ArrayList<>(resolved.size());
        for (Member member : resolved) {
            roster.add(member.role());
        }
        // Active keeps unslotted contributions in first-seen order (sources run per member, then
        // group sources), followed by the slot winners in rank order.
        return new Conditions(active, slots, now, roster);
    }

    /**
     * Sum of the contribution's magnitude over the members' jobs, or a tiny fraction of its peak
     * when it helps none of them.
     */
    private static float score(Contribution contribution, List<Member> members) {
        float queued = 0.0F;
        for (Member member : members) {
            if (member.job() != null) {
                queued += contribution.magnitude(member.job());
            }
        }
        // A contribution that helps none of the members' jobs still ranks by a thousandth of its
        // peak: peak 0.5 scores 0.0005. Such a buff stays ordered among its peers, normally below
        // ones that help an actual job.
        return queued > 0.0F ? queued : contribution.peak() * 0.001F;
    }

    // ── Built-in sources: skill tags and faith presence ──

    private static void skillContributions(Member member, Consumer<Contribution> out) {
        NightmareExtraSkillConfig.Leader cfg = config();
        LivingEntity worker = member.entity();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(worker).getLearnedSkills()) {
            // Temporary skills never contribute, matching boostsJob().
            if (skill.isTemporarySkill()) {
                continue;
            }
            boolean mastered = skill.isMastered(worker);
            // Keyed by skill, so different skills stack instead of merging into one.
            String key = String.valueOf(skill.getSkill().getRegistryName());
            Map<LeaderJob, Float> jobs = null;
            for (LeaderJob job : LeaderJob.values()) {
                float bonus = 0F;
                // The strong tag takes precedence over the normal one for the same job. The two
                // bonuses are never added together.
                if (skill.is(STRONG_BOOST_TAGS.get(job))) {
                    bonus = (float) (mastered ? cfg.strongSkillBoostMasteredBonus
                            : cfg.strongSkillBoostBonus);
                } else if (skill.is(BOOST_TAGS.get(job))) {
                    bonus = (float) (mastered ? cfg.skillBoostMasteredBonus
                            : cfg.skillBoostBonus);
                }
                if (bonus > 0F) {
                    if (jobs == null) jobs = new EnumMap<>(LeaderJob.class);
                    jobs.put(job, bonus);
                }
            }
            if (jobs != null) {
                out.accept(Contribution.jobs(BuffKind.JOB_SKILL, key, jobs));
            }
            if (skill.is(SENSE_STRONG)) {
                // Sense, insight, majesty, thought acceleration, toolless, danger sense and faith
                // all use the empty key, so several such skills in a group keep only the strongest
                // value rather than stacking.
                out.accept(scanning((float) cfg.strongSenseRangeBonus));
            } else if (skill.is(SENSE)) {
                out.accept(scanning((float) cfg.senseRangeBonus));
            }
            if (skill.is(INSIGHT_STRONG)) {
                out.accept(Contribution.all(BuffKind.WORK_XP, (float) cfg.strongInsightXpBonus));
            } else if (skill.is(INSIGHT)) {
                out.accept(Contribution.all(BuffKind.WORK_XP, (float) cfg.insightXpBonus));
            }
            if (skill.is(MAJESTY)) {
                out.accept(Contribution.all(BuffKind.MAJESTY, (float) cfg.majestyWorkBonus));
            }
            if (skill.is(THOUGHT_ACCELERATION)) {
                // Clamped to at least 0.001 so a zero or negative setting still gets past the peak
                // > 0 filter and the buff stays present.
                out.accept(Contribution.all(BuffKind.THOUGHT_ACCELERATION, (float) Math.max(0.001, cfg.thoughtAccelerationWorkBonus)));
            }
            if (skill.is(TOOLLESS)) {
                out.accept(toolless());
            }
            // A flag, not a magnitude.
            if (skill.is(DANGER_SENSE)) {
                out.accept(Contribution.all(BuffKind.DANGER_SENSE, 1.0F));
            }
        }
    }

    /** The toolless buff, at the configured priority, for every job that needs a tool. */
    public static Contribution toolless() {
        // Clamped to at least 0.001 for the same reason. If no job requires a tool, every
        // magnitude is zero and the sink discards the contribution.
        double priority = Math.max(0.001, config().toollessPriority);
        Map<LeaderJob, Float> jobs = new EnumMap<>(LeaderJob.class);
        for (LeaderJob job : LeaderJob.values()) {
            if (LeaderToolSupply.requiredFor(job) != null) {
                jobs.put(job, (float) priority);
            }
        }
        return Contribution.jobs(BuffKind.TOOLLESS, "", jobs);
    }

    private static Contribution scanning(float extra) {
        Map<LeaderJob, Float> jobs = new EnumMap<>(LeaderJob.class);
        for (LeaderJob job : SCANNING_JOBS) {
            jobs.put(job, extra);
        }
        return Contribution.jobs(BuffKind.WORK_RANGE, "", jobs);
    }

    /**
     * Grants the faith bonus when, within {@code faithPresenceRange} of the worker, there is a living,
     * non-spectating player who is either the leader of the owner's faith or a priest of that faith.
     */
    private static void faithContributions(Member member, Consumer<Contribution> out) {
        ServerPlayer owner = member.owner();
        NightmareExtraSkillConfig.Leader cfg = config();
        // Nothing is granted without an online owner or with a bonus that is not positive.
        if (owner == null || cfg.faithWorkBonus <= 0.0) return;
        FaithWorldData faiths = FaithWorldData.get(owner.getServer().overworld());
        Optional<FaithWorldData.FaithRecord> faith = faiths.faithOf(owner.getUUID());
        if (faith.isEmpty()) return; // the owner has no faith
        // Faith names are compared normalized.
        String want = FaithWorldData.normalize(faith.get().name());
        UUID god = faith.get().leader();
        double range = cfg.faithPresenceRange;
        double rangeSq = range * range;
        LivingEntity worker = member.entity();
        // Only players in the worker's own level are checked.
        for (ServerPlayer candidate : member.level().players()) {
            if (!candidate.isAlive() || candidate.isSpectator()
                    || candidate.distanceToSqr(worker) > rangeSq) {
                continue;
            }
            // && binds tighter than ||, so the faith's leader qualifies by being in range alone,
            // whatever faith or rank they hold, while anyone else needs both the owner's faith
            // (compared normalized) and the rank "Priest".
            boolean devout = candidate.getUUID().equals(god)
                    || faiths.faithOf(candidate.getUUID())
                    .map(f -> FaithWorldData.normalize(f.name()).equals(want)).orElse(false)
                    && "Priest".equals(faiths.rankOf(candidate.getUUID()).orElse(""));
            if (devout) {
                out.accept(Contribution.all(BuffKind.FAITH, (float) cfg.faithWorkBonus));
                // At most one faith contribution per member, however many qualifying players are
                // in range.
                return;
            }
        }
    }

    private static TagKey<ManasSkill> condition(String name) {
        return TagKey.create(SkillAPI.getSkillRegistryKey(),
                ResourceLocation.fromNamespaceAndPath("trnightmare", "leader_condition/" + name));
    }
}
