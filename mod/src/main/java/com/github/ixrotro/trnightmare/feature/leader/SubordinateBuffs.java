/*
 * Works out how a working subordinate's species, traits and flags change its work.
 * groupContributions turns a group's members into keyed contributions for the WorkingConditions
 * registry. racialMultiplier, conditionSpeedBonus and underwaterPenalized read a worker's
 * conditions back to adjust its job. applyWorkEffects keeps short potion effects topped up from
 * those contributions, and describe turns the same rules into menu notes. The lizardman water test
 * shares the static per-UUID cache WATER_CHECKS, which nearWater fills, the server tick sweeps and
 * server stop clears.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemancyHooks;
import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;
import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlocks;
import com.github.ixrotro.trnightmare.feature.nation.NationDeterrence;
import com.github.ixrotro.trnightmare.feature.nation.NationOperators;
import com.github.ixrotro.trnightmare.feature.nation.NationProvisions;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;

import io.github.manasmods.tensura.entity.template.TensuraMountEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The species and racial rules of working subordinates: species and flag
 * contributions emitted into the {@link WorkingConditions} registry, the
 * job-weighted racial multiplier, and the condition-derived menu notes.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SubordinateBuffs {

    /**
     * Only static members; the class is never instantiated.
     */
    private SubordinateBuffs() {}

    /**
     * Translation key prefixes: trait() appends a trait key, species notes append species.key(),
     * and condition notes append kind.key().
     */
    private static final String TRAIT_KEY = "trnightmare.skill.leader.trait.";
    private static final String SPECIES_KEY = "trnightmare.skill.leader.species.";
    private static final String CONDITION_KEY = "trnightmare.skill.leader.condition.";

    /** Contribution keys, one per source. */
    public static final String KEY_SLIME = "subordinate/slime";
    public static final String KEY_SWARM = "subordinate/swarm";
    public static final String KEY_FEATHERED_SERPENT = "subordinate/feathered_serpent";
    public static final String KEY_SALAMANDER = "subordinate/salamander";
    public static final String KEY_AQUATIC = "subordinate/aquatic";
    public static final String KEY_AQUA_FROG = "subordinate/aqua_frog";
    /**
     * Every plain flag contribution shares this key, so only the BuffKind tells flags apart.
     */
    public static final String KEY_FLAG = "subordinate";
    /**
     * Separate from KEY_FLAG, so a group with a chested hauler carries TRANSPORT twice: once as
     * the flag and once under this key.
     */
    public static final String KEY_HAULER = "subordinate/hauler";
    public static final String KEY_TELEPATHY = "subordinate/telepathy";

    /** Duration of the work effects; they are renewed once their time drops to the refresh threshold. */
    private static final int EFFECT_TICKS = 120;
    /**
     * An effect is renewed once 60 or fewer ticks remain. With 120-tick effects, calls at least
     * every 60 ticks keep it unbroken.
     */
    private static final int EFFECT_REFRESH_BELOW = 60;
    /** Water samples stay valid this long; stale ones are swept every PURGE_TICKS. */
    private static final int WATER_CHECK_TICKS = 100;
    /**
     * Serves both as the sweep interval in server ticks and as the largest sample age the sweep
     * keeps.
     */
    private static final int PURGE_TICKS = 1200;
    /** Hard ceiling on the lizardman water scan, whatever the config says. */
    private static final int MAX_WATER_RADIUS = 8;
    /** Racial traits stack but never subtract the whole job away. */
    private static final float MIN_MULTIPLIER = 0.1f;

    /** Per worker, packed {@code gameTime << 1 | near}. */
    private static final Map<UUID, Long> WATER_CHECKS = new HashMap<>();

    /* ---------------- Condition contributions ---------------- */

    /**
     * Registry evaluator: a group's species and flags condense into keyed
     * contributions. Members that need a handler only count when the group
     * has one or their handler need is waived.
     */
    static void groupContributions(WorkingConditions.Group group,
                                   Consumer<WorkingConditions.Contribution> out) {
        // Config is read once per evaluation, so every contribution below uses the same values.
        NightmareExtraSkillConfig.Leader cfg = WorkingConditions.config();
        // The handler scan runs before counting, because a handler anywhere in the group unlocks
        // handled members no matter their order in the list.
        boolean handler = false;
        for (WorkingConditions.Member member : group.members()) {
            if (member.role().canHandle()) {
                handler = true;
                break;
            }
        }
        // A member with several species adds one to each of them.
        EnumMap<SubordinateRoles.Species, Integer> counts = new EnumMap<>(SubordinateRoles.Species.class);
        EnumSet<WorkingConditions.BuffKind> flags = EnumSet.noneOf(WorkingConditions.BuffKind.class);
        for (WorkingConditions.Member member : group.members()) {
            SubordinateRoles.Role role = member.role();
            // A skipped member adds neither species nor flags.
            if (role.handled() && !handler && !GolemancyHooks.handlerWaived(member.entity()))
                continue;
            for (SubordinateRoles.Species species : role.species())
                counts.merge(species, 1, Integer::sum);
            flags.addAll(role.flags());
        }

        // Slimes stack by count. With base 0.1, decay 0.5 and cap 0.25, three slimes give 0.1 +
        // 0.05 + 0.025 = 0.175.
        int slimes = counts.getOrDefault(SubordinateRoles.Species.SLIME, 0);
        if (slimes > 0)
            out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.WORK_XP, KEY_SLIME,
                    stack(cfg.slimeXpBonus, cfg.slimeXpDecay, cfg.slimeXpCap, slimes)));

        int swarm = counts.getOrDefault(SubordinateRoles.Species.SWARM, 0);
        if (swarm > 0)
            out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.WORK_SPEED, KEY_SWARM,
                    stack(cfg.swarmWorkBonus, cfg.swarmWorkDecay, cfg.swarmWorkCap, swarm)));
        // Presence alone counts, not the number of serpents. The 0.001 floor keeps the
        // contribution positive when the config is zero or negative, and applyWorkEffects looks
        // for this key to grant speed.
        if (counts.containsKey(SubordinateRoles.Species.FEATHERED_SERPENT))
            out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.WORK_SPEED, KEY_FEATHERED_SERPENT,
                    (float) Math.max(0.001, cfg.featheredSerpentWorkBonus)));

        // One config value feeds two kinds under the same key: a work speed bonus for CRAFT only
        // and a forge heat bonus for every job.
        if (counts.containsKey(SubordinateRoles.Species.SALAMANDER)) {
            float heat = (float) cfg.salamanderCraftBonus;
            out.accept(WorkingConditions.Contribution.jobs(WorkingConditions.BuffKind.WORK_SPEED, KEY_SALAMANDER,
                    Map.of(LeaderJob.CRAFT, heat)));
            out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.FORGE_HEAT, KEY_SALAMANDER, heat));
        }

        // The aquatic bonus is passed through unfloored, while the aqua frog bonus below gets the
        // 0.001 floor; applyWorkEffects keys water breathing on the frog entry.
        if (counts.containsKey(SubordinateRoles.Species.AQUATIC))
            out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.WATER_WORK, KEY_AQUATIC,
                    (float) cfg.aquaticWaterWorkBonus));
        if (counts.containsKey(SubordinateRoles.Species.AQUA_FROG))
            out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.WATER_WORK, KEY_AQUA_FROG,
                    (float) Math.max(0.001, cfg.aquaFrogWaterWorkBonus)));

        // Beast gnomes add the shared toolless contribution from WorkingConditions rather than
        // building one here.
        if (counts.containsKey(SubordinateRoles.Species.BEAST_GNOME))
            out.accept(WorkingConditions.toolless());

        // The EnumSet already merged duplicates, so each flag is emitted once per group with
        // magnitude 1.
        for (WorkingConditions.BuffKind flag : flags)
            out.accept(WorkingConditions.Contribution.all(flag, KEY_FLAG, 1f));

        // Hauler transport needs a chested mount that carries the TRANSPORT flag.
        if (flags.contains(WorkingConditions.BuffKind.TRANSPORT))
            for (WorkingConditions.Member member : group.members())
                if (member.role().flags().contains(WorkingConditions.BuffKind.TRANSPORT)
                        && member.entity() instanceof TensuraMountEntity mount && mount.isChested()) {
                    // Only the first qualifying mount counts; more chested haulers add nothing.
                    out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.TRANSPORT, KEY_HAULER, 1f));
                    break;
                }

        // Telepathy: specialist bonus for the group's most common job.
        if (flags.contains(WorkingConditions.BuffKind.TELEPATHY)) {
            // mainJob returns null when no member has a job, and then no telepathy bonus is
            // emitted.
            LeaderJob main = mainJob(group.members());
            if (main != null)
                out.accept(WorkingConditions.Contribution.jobs(WorkingConditions.BuffKind.SPECIALIST, KEY_TELEPATHY,
                        Map.of(main, (float) Math.max(0.001, cfg.telepathySpecialistBonus))));
        }
    }

    /** The job most members work (ties -> the earlier job). */
    @Nullable
    private static LeaderJob mainJob(List<WorkingConditions.Member> members) {
        // Members without a job are ignored. The EnumMap iterates in enum declaration order and
        // the test below is strictly greater, so with MINE 2 and BUILD 2 the job declared first
        // wins.
        EnumMap<LeaderJob, Integer> jobs = new EnumMap<>(LeaderJob.class);
        for (WorkingConditions.Member member : members)
            if (member.job() != null)
                jobs.merge(member.job(), 1, Integer::sum);
        LeaderJob best = null;
        int count = 0;
        for (Map.Entry<LeaderJob, Integer> entry : jobs.entrySet())
            if (entry.getValue() > count) {
                best = entry.getKey();
                count = entry.getValue();
            }
        return best;
    }

    /**
     * True when the job pays the submersion penalty for this worker: mining
     * or building underwater, unless the worker is a water animal, is
     * steadfast, or its conditions include an aquatic or an aqua frog.
     */
    public static boolean underwaterPenalized(LivingEntity worker, @Nullable LeaderJob job,
                                              WorkingConditions.Conditions conditions) {
        // Only MINE and BUILD can be penalized; a null job never is.
        if (job != LeaderJob.MINE && job != LeaderJob.BUILD) return false;
        if (!worker.isUnderWater()) return false;
        // Water animals and steadfast workers are exempt no matter what their group holds.
        if (worker instanceof WaterAnimal || NationProvisions.steadfast(worker)) return false;
        // The test counts roles in the conditions rather than contribution keys, so an aquatic or
        // aqua frog member lifts the penalty for everyone sharing them.
        return conditions.count(role -> role.species().contains(SubordinateRoles.Species.AQUA_FROG)
                || role.species().contains(SubordinateRoles.Species.AQUATIC)) == 0;
    }

    /** Sequential stacking: each extra sharer contributes the previous step times decay, up to the cap. */
    public static float stack(double base, double decay, double cap, int count) {
        // Worked example: base 0.1, decay 0.5, cap 0.2, count 3 gives 0.1, 0.15, 0.175, then stays
        // at 0.175 under the cap. A count of zero or less gives 0. The result is clamped to
        // between 0 and cap, and a decay above 1 grows each step until the cap stops it.
        double total = 0;
        double step = base;
        for (int i = 0; i < count; i++) {
            total += step;
            step *= decay;
        }
        return (float) Math.max(0, Math.min(cap, total));
    }

    /**
     * The conditions' WORK_SPEED bonus for the job, plus the WATER_WORK bonus
     * while the worker is in water or a bubble column.
     */
    public static float conditionSpeedBonus(LivingEntity worker, @Nullable LeaderJob job,
                                            WorkingConditions.Conditions conditions) {
        // The WORK_SPEED bonus is counted for every worker. WATER_WORK is added only while the
        // worker is in water or a bubble column.
        float bonus = conditions.bonus(WorkingConditions.BuffKind.WORK_SPEED, job);
        if (worker.isInWaterOrBubble())
            bonus += conditions.bonus(WorkingConditions.BuffKind.WATER_WORK, job);
        return bonus;
    }

    /* ---------------- Species/trait multiplier ---------------- */

    /**
     * The racial multiplier from the worker's trait bonuses; steadfast
     * workers never lose from a trait, only gain.
     */
    public static float racialMultiplier(LivingEntity worker, @Nullable LeaderJob job,
                                         WorkingConditions.Conditions conditions) {
        // A worker with no job gets the neutral multiplier.
        if (job == null) return 1f;

        float bonus = 0;
        boolean steadfast = NationProvisions.steadfast(worker);
        for (SubordinateRoles.Trait trait : SubordinateRoles.of(worker).traits()) {
            float value = traitBonus(trait, worker, job, conditions);
            // For steadfast workers negative trait values, such as the lone goblin penalty, are
            // dropped to zero before summing.
            bonus += steadfast ? Math.max(0, value) : value;
        }
        // Traits add together around 1. A summed bonus of -0.95 would give 0.05, which the floor
        // raises to 0.1.
        return Math.max(MIN_MULTIPLIER, 1f + bonus);
    }

    /** One trait's bonus for this worker. {@code job} may be null. */
    public static float traitBonus(SubordinateRoles.Trait trait, LivingEntity worker,
                                   @Nullable LeaderJob job, WorkingConditions.Conditions conditions) {
        NightmareExtraSkillConfig.Leader cfg = WorkingConditions.config();
        return switch (trait) {
            // Orcs gain only on MINE and LUMBERJACK; any other job, or null, gives zero.
            case ORC -> job == LeaderJob.MINE || job == LeaderJob.LUMBERJACK
                    ? (float) cfg.orcBreakingBonus : 0f;
            // Uses the cached water sample, so the result may lag by up to WATER_CHECK_TICKS game
            // ticks.
            case LIZARDMAN -> nearWater(worker) ? (float) cfg.lizardmanWaterBonus : 0f;
            case OGRE -> (float) cfg.ogreAllRounderBonus;
            case GOBLIN -> goblinBonus(conditions);
            case DAEMON -> daemonBonus(conditions, worker);
            // These traits give no job bonus.
            case HARPY, GIANT, MYSTIC_FOX -> 0f;
        };
    }

    /* ---------------- Need gates ---------------- */

    /** True when this worker needs a handler, has none, and is not waived. */
    public static boolean needsHandler(LivingEntity worker) {
        // Same test as the skip in groupContributions and the needs_handler menu note.
        return SubordinateRoles.of(worker).handled() && !WorkingConditions.of(worker).hasHandler()
                && !GolemancyHooks.handlerWaived(worker);
    }

    /* ---------------- Work effects ---------------- */

    /**
     * Water breathing from an aqua frog contribution and speed from a
     * feathered serpent contribution. A speed amplifier below zero switches
     * the speed effect off.
     */
    public static void applyWorkEffects(LivingEntity worker) {
        // Both effects depend only on contribution keys, so every member of a group that holds the
        // key receives them.
        WorkingConditions.Conditions conditions = WorkingConditions.of(worker);
        if (conditions.hasKey(WorkingConditions.BuffKind.WATER_WORK, KEY_AQUA_FROG))
            refresh(worker, MobEffects.WATER_BREATHING, 0);

        // A negative configured amplifier disables the speed effect entirely.
        int speed = WorkingConditions.config().featheredSerpentSpeedAmplifier;
        if (speed >= 0 && conditions.hasKey(WorkingConditions.BuffKind.WORK_SPEED, KEY_FEATHERED_SERPENT))
            refresh(worker, MobEffects.MOVEMENT_SPEED, speed);
    }

    private static void refresh(LivingEntity worker, Holder<MobEffect> effect, int amplifier) {
        // Keep an equal or stronger effect that still has enough time left.
        MobEffectInstance current = worker.getEffect(effect);
        // An existing effect is kept only when it is at least as strong and is infinite or has
        // more than the refresh threshold left. A weaker effect is replaced.
        if (current != null && current.getAmplifier() >= amplifier
                && (current.isInfiniteDuration() || current.getDuration() > EFFECT_REFRESH_BELOW))
            return;
        // Flags ambient, hide particles and hide the icon, so the renewal stays quiet.
        worker.addEffect(new MobEffectInstance(effect, EFFECT_TICKS, amplifier, true, false, false));
    }

    /* ---------------- Menu notes ---------------- */

    /**
     * The worker's menu notes: traits, species, handler and nation notes,
     * the slot budget, and the exposed contribution totals (percentages;
     * toggles plain).
     */
    public static List<LeaderCommandMenu.Note> describe(LivingEntity worker, @Nullable LeaderJob job) {
        NightmareExtraSkillConfig.Leader cfg = WorkingConditions.config();
        SubordinateRoles.Role role = SubordinateRoles.of(worker);
        WorkingConditions.Conditions conditions = WorkingConditions.of(worker);
        List<LeaderCommandMenu.Note> notes = new ArrayList<>();

        for (SubordinateRoles.Trait trait : role.traits())
            switch (trait) {
                case ORC -> notes.add(trait("orc", percent(cfg.orcBreakingBonus)));
                // A lizardman away from water gets the dry key but still shows the configured
                // bonus percentage.
                case LIZARDMAN -> notes.add(trait(nearWater(worker) ? "lizardman" : "lizardman.dry",
                        percent(cfg.lizardmanWaterBonus)));
                case OGRE -> notes.add(trait("ogre", percent(cfg.ogreAllRounderBonus)));
                case GOBLIN -> {
                    // The roster includes the worker itself, so allies is the roster size minus
                    // one; goblinBonus does the same count.
                    int allies = Math.max(0, conditions.roster().size() - 1);
                    notes.add(allies == 0
                            ? trait("goblin.alone", percent(goblinBonus(conditions)))
                            : trait("goblin", percent(goblinBonus(conditions)), Integer.toString(allies)));
                }
                // daemons() is at least 1, so a lone daemon shows a count of one.
                case DAEMON -> notes.add(trait("daemon", percent(daemonBonus(conditions, worker)),
                        Integer.toString(daemons(conditions))));
            }
        for (SubordinateRoles.Species species : role.species())
            notes.add(new LeaderCommandMenu.Note(SPECIES_KEY + species.key(), List.of(), false));
        if (role.beast()) notes.add(trait("beast"));
        // Deterrence is shown as a negative percentage.
        double deterrence = NationDeterrence.weight(role);
        if (deterrence > 0) notes.add(trait("deterrent", percent(-deterrence)));
        if (role.handled() && !conditions.hasHandler() && !GolemancyHooks.handlerWaived(worker))
            notes.add(trait("needs_handler"));

        // The Nation and life helpers append to the shared list in this order, which sets the
        // order the notes appear in.
        NationOperators.describe(worker, null, notes);
        NationProvisions.describe(worker, notes);
        NationConditionBlocks.describe(worker, job, notes);
        SubordinateLife.describe(worker, notes);
        if (underwaterPenalized(worker, job, conditions))
            notes.add(trait("underwater", percent(-cfg.underwaterWorkPenalty)));

        // Arguments are used slots first, then total slots.
        notes.add(new LeaderCommandMenu.Note(CONDITION_KEY + "slots",
                List.of(Integer.toString(conditions.usedSlots()), Integer.toString(conditions.slots())), true));
        // Totals are summed per kind using each contribution's magnitude for this job, then listed
        // in enum order.
        EnumMap<WorkingConditions.BuffKind, Float> totals = new EnumMap<>(WorkingConditions.BuffKind.class);
        for (WorkingConditions.Contribution contribution : conditions.active())
            if (contribution.kind().exposed())
                totals.merge(contribution.kind(), contribution.magnitude(job), Float::sum);
        for (Map.Entry<WorkingConditions.BuffKind, Float> entry : totals.entrySet()) {
            WorkingConditions.BuffKind kind = entry.getKey();
            // Toggle kinds get a note with no number, whatever their summed magnitude.
            if (kind == WorkingConditions.BuffKind.TOOLLESS
                    || kind == WorkingConditions.BuffKind.DANGER_SENSE || kind.flag()) {
                notes.add(new LeaderCommandMenu.Note(CONDITION_KEY + kind.key(), List.of(), true));
                continue;
            }
            float value = entry.getValue();
            // The JOB_SKILL total is capped at the configured maximum before display.
            if (kind == WorkingConditions.BuffKind.JOB_SKILL)
                value = Math.min(value, (float) cfg.maxSkillBoostBonus);
            // Zero or negative totals of numeric kinds produce no note.
            if (value > 0)
                notes.add(new LeaderCommandMenu.Note(CONDITION_KEY + kind.key(), List.of(percent(value)), true));
        }
        return notes;
    }

    /* ---------------- Samples ---------------- */

    /** Periodically drops stale water samples. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The schedule uses the server tick count, while the age test below uses overworld game
        // time, which is what nearWater stamps.
        if (event.getServer().getTickCount() % PURGE_TICKS != 0 || WATER_CHECKS.isEmpty()) return;
        long now = event.getServer().overworld().getGameTime();
        WATER_CHECKS.values().removeIf(packed -> {
            // The high bits hold the game time of the sample.
            long at = packed >> 1;
            // Samples stamped in the future, as after a time rollback, or older than PURGE_TICKS
            // are removed. Those between 100 and 1200 ticks old survive but nearWater ignores
            // them.
            return now < at || now - at > PURGE_TICKS;
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing on stop keeps samples from one server out of the next one started in the same
        // process.
        WATER_CHECKS.clear();
    }

    /* ---------------- Calculations ---------------- */

    private static float goblinBonus(WorkingConditions.Conditions conditions) {
        NightmareExtraSkillConfig.Leader cfg = WorkingConditions.config();
        // With a roster of three, allies is 2 and the stacked ally bonus applies. A lone goblin
        // gets the configured penalty as a negative value.
        int allies = Math.max(0, conditions.roster().size() - 1);
        return allies == 0 ? (float) -cfg.goblinAlonePenalty : stack(cfg.goblinAllyBonus,
                cfg.goblinAllyDecay, cfg.goblinAllyCap, allies);
    }

    private static int daemons(WorkingConditions.Conditions conditions) {
        // The floor counts the worker as one daemon even when the conditions report none.
        return Math.max(1, conditions.count(role -> role.has(SubordinateRoles.Trait.DAEMON)));
    }

    private static float daemonBonus(WorkingConditions.Conditions conditions, LivingEntity worker) {
        NightmareExtraSkillConfig.Leader cfg = WorkingConditions.config();
        int daemons = daemons(conditions);
        // A few limit below 1 is raised to 1.
        int few = Math.max(1, cfg.daemonFewLimit);
        // Example with few = 3, crowd penalty 0.05 and max 0.2: five daemons give -min(0.2, 0.05 ×
        // 2) = -0.1.
        if (daemons == 1) return (float) cfg.daemonSoloBonus;
        // A daemon order waives the crowd penalty.
        if (daemons <= few || NationOperators.daemonOrder(worker)) return (float) cfg.daemonFewBonus;
        return (float) -Math.min(cfg.daemonMaxPenalty, cfg.daemonCrowdPenalty * (daemons - few));
    }

    /** In water, or water within 'lizardmanWaterRadius'; cached per worker on the server. */
    private static boolean nearWater(LivingEntity worker) {
        // Only server levels use the cache and the block scan.
        Level level = worker.level();
        // The client skips the scan and the cache.
        if (level.isClientSide()) return worker.isInWaterOrBubble();
        long now = level.getGameTime();
        Long cached = WATER_CHECKS.get(worker.getUUID());
        if (cached != null) {
            long at = cached >> 1;
            // A sample is reused while less than WATER_CHECK_TICKS old, and bit 0 holds the
            // result. A stamp later than now is treated as stale.
            if (now >= at && now - at < WATER_CHECK_TICKS) return (cached & 1L) != 0;
        }
        // Being in water short-circuits the block scan.
        boolean wet = worker.isInWaterOrBubble() || scanWater(level, worker.blockPosition());
        // Packs the current game time and the result as described on WATER_CHECKS.
        WATER_CHECKS.put(worker.getUUID(), (now << 1) | (wet ? 1 : 0));
        return wet;
    }

    private static boolean scanWater(Level level, BlockPos center) {
        // The configured radius is clamped to between 0 and MAX_WATER_RADIUS; radius 0 checks only
        // the worker's own column.
        int radius = Math.max(0, Math.min(MAX_WATER_RADIUS, WorkingConditions.config().lizardmanWaterRadius));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans a square of (2r+1)² columns. At r = 8 that is 289 columns of four blocks, or 1156
        // fluid checks at most.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                pos.set(center.getX() + dx, center.getY(), center.getZ() + dz);
                // Loading is checked once per column, before the vertical samples.
                if (!level.isLoaded(pos)) continue; // never force chunk loads
                // Samples from two blocks below the worker's block to one above it.
                for (int dy = -2; dy <= 1; dy++) {
                    pos.setY(center.getY() + dy);
                    if (level.getFluidState(pos).is(FluidTags.WATER)) return true;
                }
            }
        return false;
    }

    private static LeaderCommandMenu.Note trait(String key, String... args) {
        return new LeaderCommandMenu.Note(TRAIT_KEY + key, List.of(args), false);
    }

    private static String percent(double value) {
        // Rounds to whole percent with an explicit sign: 0.125 becomes "+13%" and -0.1 becomes
        // "-10%". Locale.ROOT keeps the digits the same on every system.
        return String.format(Locale.ROOT, "%+d%%", Math.round(value * 100));
    }
}
