/*
 * Tracks which operator kinds each nation holds and turns that into nation-wide bonuses, all
 * rebuilt from a per-nation census of living subordinates. afterCensus clears and refills the
 * static KINDS and SUBORDINATE_NATION maps. It hands KINDS to NationWards.rebuild and pays
 * training. Then, nation by nation, it refreshes the direwolf pack modifiers, runs the teaching
 * pass and, where an orc operator stands, a rate-limited food-chain skill spread. The query
 * methods (raidReduction, workBonus, xpBonus, regenMultiplier, daemonOrder, describe) only read
 * those maps, so they reflect the last census and give neutral values before the first one. A tag
 * reload empties the type cache, and server stop clears the per-world maps.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateRoles;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Nation operators - subordinate species whose presence anywhere in a nation's roster
 * benefits the whole nation.
 *
 * <p>Kinds are defined by the entity-type tags {@code trnightmare:subordinate/operator/<kind>};
 * direwolves always count as Star Wolf. Ward kinds feed {@link NationWards}; the others give
 * their own bonuses: Star Wolf (direwolf work speed, attack/health pack bonus, raid reduction),
 * Orc Lord and Orc Disaster (orc work speed and the food chain skill spread), Arch Daemon (raid
 * reduction and the daemon order), Supermassive Slime (XP and regen bonus).
 *
 * <p>Recomputed by {@link #afterCensus} from the census's per-nation subordinate lists, which
 * also runs the teaching and the food chain.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationOperators {
    /**
     * Persistent-data key holding the day number of a subordinate's last lesson; teach reads it to
     * enforce the teaching interval and writes it before picking a lesson.
     */
    private static final String TAG_TAUGHT_DAY = "trnightmare_operator_taught_day";

    // --- Operator kinds ---

    public enum Kind {
        /**
         * The constructor flag is the ward flag; ORC_DISASTER is a ward kind yet still counts as
         * an orc lord through orcLord() and hasOrcLord.
         */
        IFRIT(true), UNDINE(true), SYLPHIDE(true), AKASH(true), WAR_GNOME(true),
        STAR_WOLF(false), ORC_LORD(false), ORC_DISASTER(true), ARCH_DAEMON(false),
        SUPERMASSIVE_SLIME(false);

        private final boolean ward;
        private final TagKey<EntityType<?>> tag;

        Kind(boolean ward) {
            this.ward = ward;
            // The tag path comes from the lowercase enum name, so STAR_WOLF maps to
            // trnightmare:subordinate/operator/star_wolf; renaming a constant changes which tag it
            // reads.
            this.tag = TagKey.create(Registries.ENTITY_TYPE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare",
                            "subordinate/operator/" + name().toLowerCase(Locale.ROOT)));
        }

        /** Config-map key, lowercase enum name ("star_wolf", ...). */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Whether this kind counts as a ward operator. */
        public boolean ward() {
            return ward;
        }

        public TagKey<EntityType<?>> tag() {
            return tag;
        }

        /** Either orc operator. */
        public boolean orcLord() {
            return this == ORC_LORD || this == ORC_DISASTER;
        }

        public Component displayName() {
            return Component.translatable("trnightmare.nation.operator." + key());
        }

        public List<String> teaches(NightmareExtraSkillConfig.Leader cfg) {
            // Both orc kinds share the orc lord pool; a null config list becomes an empty list so
            // callers can iterate without a null check.
            List<String> teaches = switch (this) {
                case IFRIT -> cfg.ifritTeaches;
                case UNDINE -> cfg.undineTeaches;
                case SYLPHIDE -> cfg.sylphideTeaches;
                case AKASH -> cfg.akashTeaches;
                case WAR_GNOME -> cfg.warGnomeTeaches;
                case STAR_WOLF -> cfg.starWolfTeaches;
                case ORC_LORD, ORC_DISASTER -> cfg.orcLordTeaches;
                case ARCH_DAEMON -> cfg.archDaemonTeaches;
                case SUPERMASSIVE_SLIME -> cfg.supermassiveSlimeTeaches;
            };
            return teaches == null ? List.of() : teaches;
        }
    }

    // --- Pack-bonus modifiers (removed while inactive, applied while active) ---

    private static final ResourceLocation PACK_ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "operator_star_wolf_attack");
    private static final ResourceLocation PACK_HEALTH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "operator_star_wolf_health");

    /**
     * Cadence in ticks at which onServerTick calls NationDeterrence.ensureFresh, 200 ticks being
     * ten seconds at the normal 20 ticks per second.
     */
    private static final int ENSURE_TICKS = 200;
    /**
     * Most donor picks per spread pass; the pass stops at the first successful lesson.
     */
    private static final int SPREAD_ATTEMPTS = 8;

    /** Entity type -> operator kind (misses cached as empty). Direwolves are checked separately. */
    private static final Map<EntityType<?>, Optional<Kind>> TYPE_KINDS = new ConcurrentHashMap<>();

    /**
     * Nation id to the unmodifiable set of kinds present at the last census; only nations with at
     * least one operator get an entry, so a missing key means none.
     */
    private static final Map<UUID, Set<Kind>> KINDS = new HashMap<>();
    /** Subordinate -> nation from the last census. */
    private static final Map<UUID, UUID> SUBORDINATE_NATION = new HashMap<>();
    /**
     * Nation id to the server tick of its last food-chain spread; unlike the census maps it
     * survives afterCensus and is cleared only on server stop, which keeps the cooldown across
     * censuses.
     */
    private static final Map<UUID, Long> LAST_SPREAD = new HashMap<>();

    private NationOperators() {}

    public static NightmareExtraSkillConfig.Leader config() {
        return WorkingConditions.config();
    }

    // --- Classification ---

    @Nullable
    public static Kind kindOf(LivingEntity entity) {
        return kindOf(entity, SubordinateRoles.of(entity));
    }

    @Nullable
    public static Kind kindOf(LivingEntity entity, SubordinateRoles.Role role) {
        // The role check comes first, so an entity whose role is not an operator yields null even
        // if its type carries an operator tag.
        if (!role.operator()) return null;
        // Direwolves resolve to STAR_WOLF without a tag lookup and are never put in the type
        // cache.
        if (entity instanceof DirewolfEntity) return Kind.STAR_WOLF;
        // Results are cached per entity type, and the first matching kind in declaration order
        // wins, so a type tagged both ifrit and star_wolf resolves to IFRIT. A miss is stored as
        // Optional.empty because ConcurrentHashMap cannot hold null values.
        return TYPE_KINDS.computeIfAbsent(entity.getType(), type -> {
            for (Kind kind : Kind.values()) {
                if (type.is(kind.tag())) return Optional.of(kind);
            }
            return Optional.empty();
        }).orElse(null);
    }

    /** The operator kinds backing the nation - union of its whole roster; empty when none. */
    public static Set<Kind> kinds(@Nullable Nation nation) {
        return nation == null ? Set.of() : KINDS.getOrDefault(nation.id(), Set.of());
    }

    public static Set<Kind> kinds(UUID nationId) {
        return KINDS.getOrDefault(nationId, Set.of());
    }

    public static boolean has(@Nullable Nation nation, Kind kind) {
        return kinds(nation).contains(kind);
    }

    /** Either orc operator stands in the nation. */
    public static boolean hasOrcLord(Set<Kind> kinds) {
        return kinds.contains(Kind.ORC_LORD) || kinds.contains(Kind.ORC_DISASTER);
    }

    @Nullable
    public static UUID nationOfSubordinate(UUID entity) {
        return SUBORDINATE_NATION.get(entity);
    }

    // --- Raid deterrence ---

    /**
     * Share of a raid the operators remove - 1 minus the product of the kept fractions of
     * every active deterrent, so the shares compose instead of adding up.
     */
    public static float raidReduction(UUID nationId) {
        NightmareExtraSkillConfig.Leader cfg = config();
        Set<Kind> kinds = kinds(nationId);
        // Example: a Star Wolf reduction of 0.3 and an Arch Daemon reduction of 0.5 keep 0.7 × 0.5
        // = 0.35, so 0.65 of the raid is removed rather than 0.8. Each share is clamped to [0, 1],
        // so the result also stays in [0, 1].
        double kept = 1.0;
        if (kinds.contains(Kind.STAR_WOLF)) {
            kept *= 1.0 - clamp01(cfg.starWolfRaidReduction);
        }
        if (kinds.contains(Kind.ARCH_DAEMON)) {
            kept *= 1.0 - clamp01(cfg.archDaemonRaidReduction);
        }
        return (float) (1.0 - kept);
    }

    // --- Worker / XP / regen hooks ---

    @Nullable
    public static Nation nationOf(LivingEntity worker, @Nullable ServerPlayer owner) {
        // Lookup order: the given owner's nation, then the owner UUID stored by the job helper,
        // then the nation recorded for this entity at the last census.
        if (owner != null) return NationService.nationOf(owner);
        // Without a server there is no nation data to read, so the worker counts as nationless.
        if (worker.getServer() == null) return null;
        UUID ownerId = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        NationWorldData data = NationService.data(worker.getServer());
        if (ownerId != null) return data.nationOf(ownerId);
        // No owner: fall back to the nation recorded at the last census.
        UUID nation = SUBORDINATE_NATION.get(worker.getUUID());
        return nation == null ? null : data.byId(nation);
    }

    /** National work-speed share for the worker: direwolves under the Star Wolf, orcs under the orc lord. */
    public static float workBonus(LivingEntity worker, @Nullable ServerPlayer owner) {
        Nation nation = nationOf(worker, owner);
        Set<Kind> kinds = kinds(nation);
        // A nationless worker and a nation without operators both give no bonus.
        if (kinds.isEmpty()) return 0.0F;
        NightmareExtraSkillConfig.Leader cfg = config();
        float bonus = 0.0F;
        // The two shares add: a direwolf with the ORC trait in a nation holding both the Star Wolf
        // and an orc operator gets both bonuses.
        if (kinds.contains(Kind.STAR_WOLF) && worker instanceof DirewolfEntity) {
            bonus += (float) cfg.starWolfDirewolfWorkBonus;
        }
        if (hasOrcLord(kinds) && SubordinateRoles.of(worker).has(SubordinateRoles.Trait.ORC)) {
            bonus += (float) cfg.orcLordOrcWorkBonus;
        }
        return bonus;
    }

    /** Supermassive Slime: extra XP for the nation's workers. */
    public static float xpBonus(LivingEntity worker, @Nullable ServerPlayer owner) {
        // A negative configured XP bonus is clamped to zero, so the result is never below 0.
        return has(nationOf(worker, owner), Kind.SUPERMASSIVE_SLIME)
                ? (float) Math.max(0.0, config().supermassiveSlimeXpBonus) : 0.0F;
    }

    /** Whether an Arch Daemon stands in the worker's nation. */
    public static boolean daemonOrder(LivingEntity worker) {
        return has(nationOf(worker, null), Kind.ARCH_DAEMON);
    }

    /**
     * Regen multiplier: {@code 1 + supermassiveSlimeRegenBonus} while a Supermassive Slime
     * stands in the entity's nation, keyed by census roster membership.
     */
    public static float regenMultiplier(LivingEntity entity) {
        // Only the census map is consulted here, with no owner lookup, so an entity missing from
        // the last census always gets 1. Example: a regen bonus of 0.25 gives 1.25.
        UUID nation = SUBORDINATE_NATION.get(entity.getUUID());
        if (nation != null && kinds(nation).contains(Kind.SUPERMASSIVE_SLIME)) {
            return 1.0F + (float) Math.max(0.0, config().supermassiveSlimeRegenBonus);
        }
        return 1.0F;
    }

    /** Leader-menu notes: the operator bonuses that apply to this worker. */
    public static void describe(LivingEntity worker, @Nullable ServerPlayer owner, List<LeaderCommandMenu.Note> notes) {
        Nation nation = nationOf(worker, owner);
        Set<Kind> kinds = kinds(nation);
        if (kinds.isEmpty()) return;
        NightmareExtraSkillConfig.Leader cfg = config();
        // These conditions mirror workBonus, so the menu lists exactly the work shares that apply;
        // the daemon note needs the DAEMON trait, and the slime note is added for every worker of
        // the nation.
        if (kinds.contains(Kind.STAR_WOLF) && worker instanceof DirewolfEntity) {
            notes.add(note("star_wolf", percent(cfg.starWolfDirewolfWorkBonus)));
        }
        if (hasOrcLord(kinds) && SubordinateRoles.of(worker).has(SubordinateRoles.Trait.ORC)) {
            notes.add(note("orc_lord", percent(cfg.orcLordOrcWorkBonus)));
        }
        if (kinds.contains(Kind.ARCH_DAEMON) && SubordinateRoles.of(worker).has(SubordinateRoles.Trait.DAEMON)) {
            notes.add(note("arch_daemon"));
        }
        if (kinds.contains(Kind.SUPERMASSIVE_SLIME)) {
            notes.add(note("supermassive_slime",
                    percent(cfg.supermassiveSlimeXpBonus), percent(cfg.supermassiveSlimeRegenBonus)));
        }
    }

    /** Nation info line listing the operators the nation holds. */
    public static List<Component> describeNation(Nation nation) {
        Set<Kind> kinds = kinds(nation);
        if (kinds.isEmpty()) return List.of();
        // The loop walks Kind.values(), so names appear in declaration order, not set order.
        // Because kinds is non-empty here, list is non-null once the loop ends.
        Component list = null;
        for (Kind kind : Kind.values()) {
            if (!kinds.contains(kind)) continue;
            list = list == null ? kind.displayName()
                    : Component.empty().append(list).append(", ").append(kind.displayName());
        }
        return List.of(Component.translatable("trnightmare.nation.info.operators", list)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // --- Days and ticks ---

    /** Rebuild the per-nation maps from the census, then pay training, teach and spread. */
    static void afterCensus(MinecraftServer server, Map<UUID, List<LivingEntity>> living, long now) {
        // Clearing first drops subordinates missing from this census and nations that have lost
        // all their operators; the queries above see the new state immediately.
        KINDS.clear();
        SUBORDINATE_NATION.clear();
        // Operators per nation, kept for the spread pass below.
        Map<UUID, Map<Kind, List<LivingEntity>>> operators = new HashMap<>();
        for (var entry : living.entrySet()) {
            EnumSet<Kind> kinds = EnumSet.noneOf(Kind.class);
            Map<Kind, List<LivingEntity>> byKind = new EnumMap<>(Kind.class);
            for (LivingEntity entity : entry.getValue()) {
                // Every roster member is recorded, not only operators, because nationOf and
                // regenMultiplier key off this map for any subordinate.
                SUBORDINATE_NATION.put(entity.getUUID(), entry.getKey());
                Kind kind = kindOf(entity);
                if (kind != null) {
                    kinds.add(kind);
                    byKind.computeIfAbsent(kind, k -> new ArrayList<>()).add(entity);
                }
            }
            if (!kinds.isEmpty()) {
                KINDS.put(entry.getKey(), Collections.unmodifiableSet(kinds));
                operators.put(entry.getKey(), byKind);
            }
        }

        // Wards are rebuilt from the fresh KINDS before the per-nation passes below run.
        NationWards.rebuild(server, KINDS);

        // Day number from the overworld day time, e.g. 50000 / 24000 = day 2; teaching intervals
        // count in these days.
        long day = server.overworld().getDayTime() / 24000L;
        NationConditionBlocks.payTraining(server, living, day);
        RandomSource random = server.overworld().getRandom();
        Map<UUID, List<Component>> taught = new HashMap<>();
        for (var entry : living.entrySet()) {
            Set<Kind> kinds = KINDS.getOrDefault(entry.getKey(), Set.of());
            // The pack pass runs for every nation, including those without operators and before
            // the empty check, so modifiers are removed once the Star Wolf is gone.
            applyPack(entry.getValue(), kinds.contains(Kind.STAR_WOLF));
            if (kinds.isEmpty()) continue;
            teach(entry.getValue(), kinds, day, random, taught);
            if (!hasOrcLord(kinds)) {
                continue;
            }
            // Long.MIN_VALUE marks a nation that has never spread.
            long last = LAST_SPREAD.getOrDefault(entry.getKey(), Long.MIN_VALUE);
            // The cooldown is at least 20 ticks. Example: a cooldown of 1200, a last spread at
            // 1000 and now at 1500 give 500 < 1200, so the nation is skipped. If now is below
            // last, the spread runs again.
            if (last != Long.MIN_VALUE && now >= last
                    && now - last < Math.max(20, config().orcLordFoodChainTicks)) {
                continue;
            }
            // The time is stored before spreading, so a pass that teaches nothing still starts the
            // cooldown.
            LAST_SPREAD.put(entry.getKey(), now);
            spread(server, entry.getValue(), operators.get(entry.getKey()), random);
        }
        // Each online owner gets a single message with the lesson count and only the first lesson
        // line; offline owners get nothing.
        taught.forEach((ownerId, lines) -> {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            if (owner != null && !lines.isEmpty()) {
                owner.sendSystemMessage(Component.translatable("trnightmare.nation.msg.operator_taught",
                        lines.size(), lines.get(0)).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        });
    }

    private static void teach(List<LivingEntity> subordinates, Set<Kind> kinds, long day,
                              RandomSource random, Map<UUID, List<Component>> taught) {
        NightmareExtraSkillConfig.Leader cfg = config();
        // The interval is at least one day, so a zero or negative config value still allows one
        // lesson per day.
        int interval = Math.max(1, cfg.operatorTeachIntervalDays);
        // Skill pools of the nation's teaching kinds.
        Map<Kind, List<ManasSkill>> pools = new EnumMap<>(Kind.class);
        for (Kind kind : kinds) {
            List<ManasSkill> pool = SubordinateLearning.resolve(kind.teaches(cfg), cfg.operatorSpiritMaxLevel);
            if (!pool.isEmpty()) pools.put(kind, pool);
        }
        // When no kind has a teachable pool, the method returns before any student is stamped, so
        // no waiting period starts.
        if (pools.isEmpty()) return;

        for (LivingEntity student : subordinates) {
            if (!student.isAlive()) continue;
            CompoundTag data = student.getPersistentData();
            if (data.contains(TAG_TAUGHT_DAY)) {
                long last = data.getLong(TAG_TAUGHT_DAY);
                // Example with an interval of 3 and a last lesson on day 10: days 10 to 12 are
                // skipped and day 13 teaches. A day below the stored one lets the student learn
                // again.
                if (day >= last && day - last < interval) continue;
            }
            // The stamp is written before any teacher is chosen, so a student with nothing left to
            // learn still waits the full interval.
            data.putLong(TAG_TAUGHT_DAY, day);

            // Teachers that still have a skill the student can learn.
            Kind self = kindOf(student);
            List<Kind> teachers = new ArrayList<>();
            Map<Kind, List<ManasSkill>> lessons = new EnumMap<>(Kind.class);
            for (var pool : pools.entrySet()) {
                if (pool.getKey() == self) continue; // an operator does not teach its own kind
                List<ManasSkill> open = new ArrayList<>();
                for (ManasSkill skill : pool.getValue()) {
                    if (SubordinateLearning.canLearn(student, skill)) open.add(skill);
                }
                if (!open.isEmpty()) {
                    teachers.add(pool.getKey());
                    lessons.put(pool.getKey(), open);
                }
            }
            if (teachers.isEmpty()) continue;
            // The teacher is picked uniformly among the kinds that still have an open skill, then
            // the skill uniformly from that teacher's open list.
            Kind teacher = teachers.get(random.nextInt(teachers.size()));
            List<ManasSkill> open = lessons.get(teacher);
            ManasSkill skill = open.get(random.nextInt(open.size()));
            // The lesson line is recorded only when learn reports success and an owner can be
            // resolved, since owners are the message recipients.
            if (SubordinateLearning.learn(student, skill)) {
                UUID owner = ownerOf(student);
                if (owner != null) {
                    taught.computeIfAbsent(owner, id -> new ArrayList<>()).add(
                            Component.translatable("trnightmare.nation.msg.operator_lesson",
                                    student.getDisplayName(), SubordinateLearning.name(skill),
                                    teacher.displayName()));
                }
            }
        }
    }

    private static void spread(MinecraftServer server, List<LivingEntity> subordinates,
                               @Nullable Map<Kind, List<LivingEntity>> operators, RandomSource random) {
        // A spread needs a donor and a separate taker, so rosters of fewer than two do nothing.
        if (operators == null || subordinates.size() < 2) {
            return;
        }
        // Donors: subordinates of an orc operator, or orcs themselves; the orc operators are excluded.
        Set<UUID> lords = new HashSet<>();
        for (Kind kind : List.of(Kind.ORC_LORD, Kind.ORC_DISASTER)) {
            for (LivingEntity lord : operators.getOrDefault(kind, List.of())) {
                lords.add(lord.getUUID());
            }
        }
        List<LivingEntity> donors = new ArrayList<>();
        for (LivingEntity entity : subordinates) {
            if (lords.contains(entity.getUUID())) continue;
            UUID master = SubordinateHelper.getSubordinateOwnerUUID(entity);
            // A donor is any non-lord member whose subordinate owner is an orc operator, or that
            // has the ORC trait itself.
            if ((master != null && lords.contains(master))
                    || SubordinateRoles.of(entity).has(SubordinateRoles.Trait.ORC)) {
                donors.add(entity);
            }
        }
        if (donors.isEmpty()) {
            return;
        }
        // Copy one random spreadable skill from a random donor onto another living member that can learn it.
        for (int attempt = 0; attempt < SPREAD_ATTEMPTS; attempt++) {
            LivingEntity donor = donors.get(random.nextInt(donors.size()));
            List<ManasSkill> skills = new ArrayList<>();
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(donor).getLearnedSkills()) {
                // Temporary skills, skills with negative mastery and skills not marked spreadable
                // are never copied.
                if (!instance.isTemporarySkill() && instance.getMastery() >= 0.0
                        && SubordinateLearning.spreadable(instance.getSkill())) {
                    skills.add(instance.getSkill());
                }
            }
            if (skills.isEmpty()) continue;
            ManasSkill skill = skills.get(random.nextInt(skills.size()));
            List<LivingEntity> takers = new ArrayList<>();
            for (LivingEntity entity : subordinates) {
                // A taker must be alive, must differ from the donor and must be able to learn the
                // chosen skill.
                if (entity != donor && entity.isAlive() && SubordinateLearning.canLearn(entity, skill)) {
                    takers.add(entity);
                }
            }
            if (takers.isEmpty()) {
                continue;
            }
            LivingEntity taker = takers.get(random.nextInt(takers.size()));
            // A failed learn falls through to the next attempt; the first success notifies the
            // taker's owner if online and ends the pass, so at most one skill spreads per pass.
            if (SubordinateLearning.learn(taker, skill)) {
                UUID owner = ownerOf(taker);
                ServerPlayer player = owner == null ? null : server.getPlayerList().getPlayer(owner);
                if (player != null) {
                    player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.food_chain_spread",
                            taker.getDisplayName(), SubordinateLearning.name(skill), donor.getDisplayName())
                            .withStyle(ChatFormatting.DARK_GREEN));
                }
                return;
            }
        }
    }

    /** Keep pack bonuses current on direwolves: removed while inactive, granted while active (not to the Star Wolf itself). */
    private static void applyPack(List<LivingEntity> subordinates, boolean active) {
        NightmareExtraSkillConfig.Leader cfg = config();
        for (LivingEntity entity : subordinates) {
            if (!(entity instanceof DirewolfEntity)) continue;
            // The Star Wolf direwolf itself gets an amount of 0, which removes any pack modifier
            // it holds.
            boolean pack = active && kindOf(entity) != Kind.STAR_WOLF;
            modifier(entity, Attributes.ATTACK_DAMAGE, PACK_ATTACK,
                    pack ? cfg.starWolfDirewolfAttackBonus : 0.0);
            modifier(entity, Attributes.MAX_HEALTH, PACK_HEALTH,
                    pack ? cfg.starWolfDirewolfHealthBonus : 0.0);
        }
    }

    private static void modifier(LivingEntity entity, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(id);
        // Zero or negative amounts mean remove, so a config value at or below 0 turns the bonus
        // off.
        if (amount <= 0.0) {
            if (current != null) {
                instance.removeModifier(id);
                // Losing a health modifier can leave health above the new maximum, so it is
                // lowered to match.
                if (entity.getHealth() > entity.getMaxHealth()) {
                    entity.setHealth(entity.getMaxHealth());
                }
            }
            return;
        }
        // Skipping an unchanged amount avoids re-adding the modifier on every census.
        if (current != null && current.amount() == amount) return;
        // addOrReplace keeps the stored value in sync with config changes.
        instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    // --- Helpers ---

    @Nullable
    public static UUID ownerOf(LivingEntity entity) {
        // Precedence: the job helper's owner, then the subordinate owner, then the vanilla
        // OwnableEntity owner; null when none is set.
        UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(entity);
        if (owner != null) return owner;
        owner = SubordinateHelper.getSubordinateOwnerUUID(entity);
        if (owner != null) return owner;
        return entity instanceof OwnableEntity ownable ? ownable.getOwnerUUID() : null;
    }

    // --- Events ---

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Work runs only on every ENSURE_TICKS-th server tick.
        if (server.getTickCount() % ENSURE_TICKS != 0) return;
        NationDeterrence.ensureFresh(server);
    }

    /** Datapacks may change the entity-type tags on reload. */
    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        TYPE_KINDS.clear();
        SubordinateLearning.clearCache();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These maps hold per-world state, so they are emptied before another world or server can
        // start and read stale nations.
        KINDS.clear();
        SUBORDINATE_NATION.clear();
        LAST_SPREAD.clear();
        SubordinateLearning.clearCache();
    }

    private static LeaderCommandMenu.Note note(String key, String... args) {
        // Prefixes the menu lang key, e.g. "star_wolf" becomes
        // trnightmare.skill.leader.operator.star_wolf.
        return new LeaderCommandMenu.Note("trnightmare.skill.leader.operator." + key, List.of(args), true);
    }

    private static String percent(double value) {
        // Signed whole percent: 0.15 gives "+15%", -0.05 gives "-5%", 0 gives "+0%"; Math.round
        // rounds half up.
        return String.format(Locale.ROOT, "%+d%%", Math.round(value * 100.0));
    }

    private static double clamp01(double value) {
        // Limits a raid share to [0, 1], so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        return Math.max(0.0, Math.min(1.0, value));
    }
}
