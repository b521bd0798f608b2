package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;
import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlocks;
import com.github.ixrotro.trnightmare.feature.nation.NationHousing;
import com.github.ixrotro.trnightmare.feature.nation.NationOperators;
import com.github.ixrotro.trnightmare.feature.nation.NationProvisions;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The progression the Leader skill opens up:
 * <ul>
 *   <li>a <b>tier</b> (Novice → Adept(half-mastered) → Master) driving a command-range multiplier and
 *       a roster-limit multiplier;</li>
 *   <li>a <b>work-quality</b> factor derived from subordinates' EP, plus larger bonuses for named mobs,
 *       species aptitude (entity tags) and the Master tier;</li>
 *   <li>a trickle of <b>mastery XP</b> awarded as subordinates do their jobs.</li>
 * </ul>
 */
public final class LeaderProgression {
    public static final int TIER_NOVICE = 0;
    public static final int TIER_ADEPT = 1;
    public static final int TIER_MASTER = 2;

    /** Mastery fraction at which Leader becomes "Adept". The full skill is Master. */
    public static final double ADEPT_MASTERY = 0.5;
    /**
     * Indexed by the TIER_* constants, so tier() must only return 0 to 2.
     */
    private static final double[] SCALE_BY_TIER = {1.0, 1.5, 2.0};

    private static final float MASTER_WORK_BONUS = 1.25f;
    private static final float NAMED_WORK_BONUS = 1.10f;
    private static final float APTITUDE_WORK_BONUS = 1.25f;
    private static final float MAX_EP_WORK_BONUS = 0.5f;

    /** Work points are banked as they're spent; every {@link #WORK_POINTS_PER_AWARD} of them grants mastery XP. */
    private static final String TAG_WORK_POINTS = "trnightmare_leader_work_points";
    private static final int WORK_POINTS_PER_AWARD = 64;
    /**
     * Mastery granted per award, as a <em>fraction of the skill's mastery cap</em> — so mastery is worth the
     * same number of awards (~250) whatever the skill's cap is set to.
     */
    private static final double MASTERY_FRACTION_PER_AWARD = 0.004;

    /**
     * Job→species aptitude: when a subordinate's entity type is in the mapped tag, their work on that job
     * is faster. Add mobs to the matching
     * {@code data/trnightmare/tags/entity_type/leader_aptitude/<job>.json} to tune it (reload with
     * {@code /reload}).
     */
    private static final Map<LeaderJob, TagKey<EntityType<?>>> APTITUDE_TAGS = new java.util.EnumMap<>(LeaderJob.class);
    static {
        for (LeaderJob job : LeaderJob.values()) {
            // Locale.ROOT keeps the lowercasing locale-independent. PATROL maps to the tag path
            // leader_aptitude/patrol.
            APTITUDE_TAGS.put(job, TagKey.create(Registries.ENTITY_TYPE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare",
                            "leader_aptitude/" + job.name().toLowerCase(Locale.ROOT))));
        }
    }

    // Titles granting work bonuses (Warlord only for patrol and food hunting).
    public static final ResourceLocation TITLE_FOREMAN = TitleAPI.id("foreman");
    public static final ResourceLocation TITLE_OVERSEER = TitleAPI.id("overseer");
    public static final ResourceLocation TITLE_WARLORD = TitleAPI.id("warlord");
    // The bonuses stay multiplicative and modest — these compound with kingdom/building modifiers.
    private static final float FOREMAN_WORK_BONUS = 1.05f;
    private static final float OVERSEER_WORK_BONUS = 1.10f;
    private static final float WARLORD_WORK_BONUS = 1.15f;
    // Grants the same work bonus as Overseer.
    public static final ResourceLocation TITLE_MONSTER_SOVEREIGN = TitleAPI.id("monster_sovereign");

    private LeaderProgression() {
    }

    public static Optional<ManasSkillInstance> leaderInstance(LivingEntity leader) {
        return SkillAPI.getSkillsFrom(leader).getSkill(ExtraSkills.LEADER.get());
    }

    /** Mastery as 0.0–1.0; a mastered skill reports 1.0. */
    public static double masteryFraction(LivingEntity leader) {
        return leaderInstance(leader).map(skill -> {
            if (skill.isMastered(leader)) {
                return 1.0;
            }
            // Dividing by at least 1 avoids a zero divisor when the cap is 0. The result is
            // clamped to 0 to 1.
            return Math.max(0.0, Math.min(1.0, skill.getMastery() / Math.max(1, skill.getMaxMastery())));
        }).orElse(0.0);
    }

    public static int tier(LivingEntity leader) {
        Optional<ManasSkillInstance> leaderSkill = leaderInstance(leader);
        if (leaderSkill.isEmpty()) {
            return TIER_NOVICE;
        }
        // This is checked first because masteryFraction also reports 1.0 when mastered. Only
        // isMastered separates Master from Adept.
        if (leaderSkill.get().isMastered(leader)) {
            return TIER_MASTER;
        }
        return masteryFraction(leader) >= ADEPT_MASTERY ? TIER_ADEPT : TIER_NOVICE;
    }

    /** Command/follow range including the tier bonus = config base × tier multiplier. */
    public static double range(LivingEntity leader) {
        // A base of 16 becomes 24 at Adept and 32 at Master. A base below 1 is raised to 1 first.
        return Math.max(1.0, WorkingConditions.config().subordinateDetectRange) * SCALE_BY_TIER[tier(leader)];
    }

    /** Total command-group cap: the shared groups engine's limit, capped by config. */
    public static int maxGroups(LivingEntity leader) {
        // This is always at least 1, even if the config or the groups engine reports 0.
        return Math.max(1, Math.min(LeaderGroupHelper.getMaxGroups(), WorkingConditions.config().maxGroups));
    }

    /** Roster (tamed) cap with a tier boost. */
    public static int rosterLimit(LivingEntity leader) {
        // Math.round rounds halves up. A config limit of 5 at Adept gives 7.5, which becomes 8; at
        // Master it becomes 10.
        return (int) Math.round(Math.max(1, WorkingConditions.config().rosterLimit) * SCALE_BY_TIER[tier(leader)]);
    }

    /**
     * Banks work credit for an owner and, each {@value #WORK_POINTS_PER_AWARD} points, grants a chunk of
     * mastery XP. Only credits the owner's Leader skill while it isn't mastered.
     * The point remainder is kept in the owner's persistent data.
     */
    public static void awardWork(LivingEntity worker, int points) {
        ServerPlayer owner = onlineOwner(worker);
        // Points earned while the owner is offline, or on a non-server level, are dropped rather
        // than banked.
        if (owner == null || points <= 0) {
            return;
        }
        leaderInstance(owner).ifPresent(skill -> {
            // A mastered skill stops banking as well, so the stored remainder stays frozen.
            if (skill.isMastered(owner)) {
                return;
            }
            CompoundTag data = persisted(owner);
            // Only the remainder is stored back. For example, 50 banked plus 30 new makes 80,
            // which gives one award and leaves 16 banked. A large single call can yield several
            // awards at once.
            int total = data.getInt(TAG_WORK_POINTS) + points;
            int awards = total / WORK_POINTS_PER_AWARD;
            data.putInt(TAG_WORK_POINTS, total % WORK_POINTS_PER_AWARD);
            if (awards > 0) {
                // This scales with the cap, so a cap of 1,000 gives 4 mastery per award. Reaching
                // full mastery takes 250 awards, or 16,000 work points.
                double amount = awards * Math.max(1, skill.getMaxMastery()) * MASTERY_FRACTION_PER_AWARD;
                ExtraSkills.LEADER.get().addMasteryPoint(skill, owner, amount);
            }
        });
    }

    /**
     * Total work-speed multiplier for a subordinate and its owner: EP-based work quality, a bonus for named
     * mobs, a species aptitude bonus for the job, then per-job buffs/penalties (thought-acceleration,
     * majesty, faith, subordinate condition bonuses, specialist, and the underwater penalty).
     *
     * @param job the job being worked, or {@code null} for the owner-only part.
     */
    public static float workSpeed(LivingEntity worker, @Nullable LeaderJob job) {
        float factor = epFactor(worker);
        if (isNamed(worker)) {
            factor *= NAMED_WORK_BONUS;
        }
        // Every LeaderJob gets a tag in the static block, so the lookup is non-null for any
        // non-null job.
        if (job != null && worker.getType().is(APTITUDE_TAGS.get(job))) {
            factor *= APTITUDE_WORK_BONUS;
        }
        ServerPlayer owner = onlineOwner(worker);
        // With a null job, every job-specific factor is skipped. Only EP, named and owner bonuses
        // apply.
        if (job != null) {
            // Experience in this job.
            factor *= LeaderJobExperience.speedMultiplier(worker, job);
            WorkingConditions.Conditions c = WorkingConditions.of(worker);
            factor *= skillBoost(c, job);
            // Condition bonuses add up into a single multiplier.
            factor *= 1.0f
                    + c.bonus(WorkingConditions.BuffKind.MAJESTY, job)
                    + c.bonus(WorkingConditions.BuffKind.THOUGHT_ACCELERATION, job)
                    + c.bonus(WorkingConditions.BuffKind.FAITH, job)
                    + SubordinateBuffs.conditionSpeedBonus(worker, job, c)
                    + c.bonus(WorkingConditions.BuffKind.SPECIALIST, job)
                    + NationConditionBlocks.workBonus(worker, job, owner)
                    + NationOperators.workBonus(worker, owner);
            // Racial multiplier.
            factor *= SubordinateBuffs.racialMultiplier(worker, job, c);
            // Life-based work multiplier.
            factor *= SubordinateLife.workMultiplier(worker);
            if (SubordinateBuffs.underwaterPenalized(worker, job, c)) {
                // The floor keeps at least 5% speed. A penalty of 0.3 gives ×0.7, and any penalty
                // of 0.95 or more gives ×0.05.
                factor *= (float) Math.max(0.05, 1.0 - WorkingConditions.config().underwaterWorkPenalty);
            }
        }
        if (owner != null) {
            if (tier(owner) == TIER_MASTER) {
                factor *= MASTER_WORK_BONUS;
            }
            factor *= titleBonus(owner, job);
            // Kingdom / national territory bonus.
            factor *= NationService.territoryWorkBonus(owner, worker);
            // Housing morale scales all work; steadfast workers are not slowed down by low morale.
            float morale = NationHousing.morale(owner, worker);
            // Steadfast workers ignore morale below 1 but still gain from morale above 1.
            factor *= NationProvisions.steadfast(worker) ? Math.max(1f, morale) : morale;
        }
        // Governance focus adjusts the final speed.
        return NationProvisions.applyFocus(worker, factor);
    }

    /** Work-speed bonus from the owner's currently-equipped title. */
    private static float titleBonus(ServerPlayer owner, @Nullable LeaderJob job) {
        return TitleAPI.active(owner).map(opt -> {
            // Monster Sovereign deliberately shares Overseer's bonus. Only one title is active, so
            // title bonuses never stack.
            if (opt.id().equals(TITLE_OVERSEER) || opt.id().equals(TITLE_MONSTER_SOVEREIGN)) return OVERSEER_WORK_BONUS;
            if (opt.id().equals(TITLE_FOREMAN)) return FOREMAN_WORK_BONUS;
            // Warlord applies only to patrol and food hunting. With a null job it falls through to
            // 1.
            if (opt.id().equals(TITLE_WARLORD) && (job == LeaderJob.PATROL || job == LeaderJob.HUNT_FOOD)) {
                return WARLORD_WORK_BONUS;
            }
            return 1f;
        }).orElse(1f);
    }

    // --- racial / personal-condition helpers (impls in WorkingConditions) ---

    /** Whether {@code skill} boosts {@code job}. */
    public static boolean boostsJob(ManasSkillInstance skill, LeaderJob job) {
        return WorkingConditions.boostsJob(skill, job);
    }

    /** Job-skill work multiplier (≥1.0), cap in config. */
    public static float skillBoost(LivingEntity worker, LeaderJob job) {
        return skillBoost(WorkingConditions.of(worker), job);
    }

    private static float skillBoost(WorkingConditions.Conditions c, LeaderJob job) {
        float cap = (float) WorkingConditions.config().maxSkillBoostBonus;
        // The cap limits only the top of the bonus. A cap of 0.5 gives at most ×1.5.
        return 1.0f + Math.min(cap, c.bonus(WorkingConditions.BuffKind.JOB_SKILL, job));
    }

    /** Subordinate work range boosted by work-range conditions; never below {@code base}. */
    public static int workRange(LivingEntity worker, @Nullable LeaderJob job, int base) {
        float b = WorkingConditions.bonus(worker, job, WorkingConditions.BuffKind.WORK_RANGE);
        // A base of 8 with a +0.25 bonus gives 10. Math.max keeps the rounded result at or above
        // base.
        return b <= 0.0f ? base : Math.max(base, Math.round(base * (1.0f + b)));
    }

    /** Work range boosted by work-range conditions, as a double. */
    public static double workRange(LivingEntity worker, @Nullable LeaderJob job, double base) {
        float b = WorkingConditions.bonus(worker, job, WorkingConditions.BuffKind.WORK_RANGE);
        // There is no rounding here, so small bonuses still take effect. For example, base 8 with
        // +0.05 gives 8.4.
        return b <= 0.0f ? base : base * (1.0f + b);
    }

    /** Multiplier on the leader's work XP for a subordinate (and its owner): personal moodlets + governance. */
    public static float xpMultiplier(LivingEntity worker, @Nullable LeaderJob job) {
        WorkingConditions.Conditions c = WorkingConditions.of(worker);
        float bonus = c.bonus(WorkingConditions.BuffKind.WORK_XP, job);
        if (c.has(WorkingConditions.BuffKind.MAJESTY, job)) {
            bonus += (float) WorkingConditions.config().majestyXpBonus;
        }
        bonus += NationOperators.xpBonus(worker, null) + NationConditionBlocks.xpBonus(worker, null);
        // A negative total clamps to 0, so the multiplier never drops below 1.0.
        return 1.0f + Math.max(0f, bonus);
    }

    /** Whether a worker may ignore curfews (Thought Acceleration, when the toggle is on). */
    public static boolean ignoresCurfew(LivingEntity worker) {
        return WorkingConditions.config().thoughtAccelerationIgnoresCurfew
                && WorkingConditions.has(worker, WorkingConditions.BuffKind.THOUGHT_ACCELERATION);
    }

    /** Whether this worker's species is tagged for the job. */
    public static boolean hasAptitude(LivingEntity worker, LeaderJob job) {
        return worker.getType().is(APTITUDE_TAGS.get(job));
    }

    /**
     * EP-based work quality for a single worker: a logarithmic bonus, clamped to 0–50%, so a higher-EP
     * subordinate works faster but EP can't swing effectiveness arbitrarily.
     */
    private static float epFactor(LivingEntity worker) {
        double ep = EnergyHelper.getMaxEP(worker);
        // Flooring at 1 keeps log10 away from -Infinity at 0 and NaN below 0. NaN would pass
        // straight through the Math.min/Math.max clamp.
        if (ep < 1.0) {
            ep = 1.0;
        }
        // Worked numbers: 1,000 EP gives 0.0, 10,000 gives 0.1 (×1.1), 100,000 gives 0.2, and
        // 100,000,000 reaches the 0.5 cap. Anything under 1,000 EP clamps to no bonus.
        double factor = 0.1 * (Math.log10(ep) - 3.0);
        return 1.0f + (float) Math.max(0.0, Math.min(MAX_EP_WORK_BONUS, factor));
    }

    private static boolean isNamed(LivingEntity worker) {
        IExistence existence = TensuraStorages.getExistenceFrom(worker);
        String name = existence == null ? null : existence.getName();
        // A blank or whitespace-only name counts as unnamed.
        return name != null && !name.isBlank();
    }

    @Nullable
    private static ServerPlayer onlineOwner(LivingEntity worker) {
        UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        if (owner == null || !(worker.level() instanceof ServerLevel level)) {
            return null;
        }
        // This returns null when the owner is not logged in.
        return level.getServer().getPlayerList().getPlayer(owner);
    }

    /** The player's {@code PlayerPersisted} compound, created if missing. */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The compound is created on first use, so later reads and writes go to the stored
        // instance.
        if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
