/*
 * Defines an extra skill that a living entity can learn once it has at least ten named
 * subordinates. The skill lets a player command those subordinates through four modes that cycle
 * in order. In three of the modes, a plain press opens the command menu, and a sneaking press acts
 * directly on the subordinate under the crosshair or on the selected group; the designate mode
 * hands the press to LeaderDesignation. Opening the menu does three things: it takes a status
 * snapshot, resets the stored group if it is out of range, and builds roster entries. The entries
 * come from subordinates in range and in the loaded territory chunks of the player's nation in the
 * current dimension. They are sorted with the preferred subordinate first, then by distance, then
 * by name, and cut to the roster cap. Both the server-side menu and the client open buffer get the
 * same snapshot and entries.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.leader.JobState;
import com.github.ixrotro.trnightmare.feature.leader.LeaderDesignation;
import com.github.ixrotro.trnightmare.feature.leader.LeaderGroupHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProfiles;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;
import com.github.ixrotro.trnightmare.feature.leader.LeaderWorkLog;
import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The mode constants double as the mode values stored in the skill instance and sent to the
 * command menu, so their numbers must stay contiguous from zero for the wrap-around in nextMode.
 */
public class LeaderSkill extends Skill {
    public static final int MODE_ASSIGN_JOB = 0;
    public static final int MODE_GROUP_MANAGEMENT = 1;
    public static final int MODE_GROUP_PROJECT = 2;
    public static final int MODE_DESIGNATE = 3;
    /**
     * Applied in rosterCap while any territory chunk is loaded: a roster limit of 6 becomes 12.
     */
    private static final int TERRITORY_ROSTER_MULTIPLIER = 2;

    /**
     * Icon path returned unchanged by getSkillIcon.
     */
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/leader.png");

    public LeaderSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!super.canLearnSkill(instance, entity))
            return false;

        // The base learn checks must pass first; then the entity needs ten or more named
        // subordinates, so nine is refused and ten is accepted.
        return EvolutionCondition.getNamedSubordinateCount(entity) >= 10;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Four modes, matching the constants 0 to 3 that nextMode cycles through.
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Reverse cycling wraps from assign-job (0) to designate (3); otherwise it steps down
            // by one, so 2 becomes 1.
            return mode == MODE_ASSIGN_JOB ? MODE_DESIGNATE : mode - 1;
        }
        // Forward cycling wraps from designate (3) back to assign-job (0); otherwise it steps up
        // by one.
        return mode == MODE_DESIGNATE ? MODE_ASSIGN_JOB : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        String key = switch (mode) {
            case MODE_ASSIGN_JOB -> "trnightmare.skill.mode.leader.assign_job";
            case MODE_GROUP_MANAGEMENT -> "trnightmare.skill.mode.leader.group_management";
            case MODE_GROUP_PROJECT -> "trnightmare.skill.mode.leader.group_project";
            case MODE_DESIGNATE -> "trnightmare.skill.mode.leader.designate";
            // A mode outside 0 to 3 falls back to the skill's own name key rather than failing.
            default -> "trnightmare.skill.leader";
        };
        return Component.translatable(key);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players act, because the menu, messages and job changes all need server-side
        // state; other entities and client calls return at once.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        // Sneaking chooses the quick action for modes 0 to 2; the designate mode ignores it here.
        boolean sneaking = player.isShiftKeyDown();
        switch (mode) {
            case MODE_ASSIGN_JOB -> {
                if (sneaking) {
                    stopTargetJob(player);
                } else {
                    openLeaderMenu(player, MODE_ASSIGN_JOB);
                }
            }
            case MODE_GROUP_MANAGEMENT -> {
                if (sneaking) {
                    removeTargetFromGroupOrCycle(player);
                } else {
                    openLeaderMenu(player, MODE_GROUP_MANAGEMENT);
                }
            }
            case MODE_GROUP_PROJECT -> {
                if (sneaking) {
                    cycleCurrentGroup(player);
                } else {
                    openLeaderMenu(player, MODE_GROUP_PROJECT);
                }
            }
            // The designate mode never opens the menu from here; LeaderDesignation handles the
            // whole press.
            case MODE_DESIGNATE -> LeaderDesignation.handlePress(player);
        }
    }

    public static void openLeaderMenu(ServerPlayer player, int requestedMode) {
        // The subordinate under the crosshair, if any, becomes the preferred entry, so it sorts
        // first and survives the roster cap.
        openLeaderMenu(player, requestedMode, preferredTargetUuid(player));
    }

    public static void openLeaderMenu(ServerPlayer player, int requestedMode, @Nullable UUID preferredSubordinateUuid) {
        openLeaderMenu(player, requestedMode, preferredSubordinateUuid, false);
    }

    public static void openLeaderMenu(ServerPlayer player, int requestedMode, @Nullable UUID preferredSubordinateUuid, boolean refresh) {
        // The menu only knows the assign-job and two group modes, so designate or any unknown
        // value opens it in assign-job mode.
        int mode = normalizeMode(requestedMode);
        LeaderCommandMenu.LeaderStatus status = new LeaderCommandMenu.LeaderStatus(
                (float) LeaderProgression.range(player),
                LeaderProgression.maxGroups(player),
                rosterCap(player),
                (float) LeaderProgression.masteryFraction(player),
                LeaderWorkLog.todayCounts(player),
                loadedTerritoryChunks(player).size());
        int currentGroup = LeaderGroupHelper.getCurrentGroup(player);
        // The stored group can exceed the current maximum, for example if maxGroups has dropped;
        // it is reset to group 0 and saved, so the menu never opens on a missing group.
        if (currentGroup >= status.maxGroups()) {
            currentGroup = 0;
            LeaderGroupHelper.setCurrentGroup(player, currentGroup);
        }
        // A separate variable is needed because currentGroup is reassigned above, and the menu
        // lambda may only capture effectively final locals.
        int openGroup = currentGroup;
        // The crosshair target is read separately from the preferred UUID, which a caller may pass
        // in. It only marks the matching entry as targeted.
        UUID targetedSubordinateUuid = preferredTargetUuid(player);
        List<LeaderCommandMenu.SubordinateEntry> entries = buildMenuEntries(player, preferredSubordinateUuid, targetedSubordinateUuid);

        // The server menu and the buffer written for the client receive the same entries, mode,
        // group, preferred UUID, refresh flag and status, so both sides start from identical data.
        player.openMenu(new SimpleMenuProvider(
                (syncId, inv, p) -> new LeaderCommandMenu(syncId, entries, mode, openGroup, preferredSubordinateUuid, refresh, status),
                Component.translatable("trnightmare.skill.leader.menu.command")
        ), buf -> LeaderCommandMenu.writeOpenBuffer(
                buf,
                entries,
                mode,
                openGroup,
                preferredSubordinateUuid,
                refresh,
                status
        ));
    }

    /**
     * Returns how many subordinates actually received the job. For example, if five group members
     * are nearby and two refuse, three are assigned and 3 is returned.
     */
    public static int assignNearbyGroupJob(ServerPlayer player, int group, LeaderJob job) {
        int assigned = 0;
        for (LivingEntity subordinate : getNearbyGroupSubordinates(player, group)) {
            if (SubordinateLife.refuses(subordinate, player)) {
                // Skip subordinates that refuse this leader's order.
                continue;
            }
            // Each subordinate gets its own origin from LeaderDesignation, and the leader's UUID
            // is stored with the assignment.
            LeaderJobAssignmentHelper.assignJob(subordinate, job, LeaderDesignation.originFor(player, subordinate), player.getUUID());
            assigned++;
        }
        return assigned;
    }

    public static List<LivingEntity> getNearbyGroupSubordinates(ServerPlayer player, int group) {
        // Passing no preferred UUID means plain distance-then-name order; unlike the menu roster,
        // this list is not cut to the roster cap, and it includes territory chunks as well as
        // range.
        return findNearbySubordinates(player, null).stream()
                .filter(entity -> LeaderGroupHelper.getSubordinateGroup(player, entity.getUUID()) == group)
                .toList();
    }

    private static void removeTargetFromGroupOrCycle(ServerPlayer player) {
        LivingEntity subordinate = getTargetedSubordinate(player);
        // With nothing targeted, the sneaking press in group management falls back to selecting
        // the next group.
        if (subordinate == null) {
            cycleCurrentGroup(player);
            return;
        }

        LeaderGroupHelper.removeSubordinateFromGroup(player, subordinate.getUUID());
        player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_removed", subordinate.getDisplayName()), true);
    }

    private static void cycleCurrentGroup(ServerPlayer player) {
        int maxGroups = LeaderProgression.maxGroups(player);
        // The modulo wraps the selection: with 3 groups, current group 2 moves to 0. The message
        // shows the zero-based group index.
        int nextGroup = (LeaderGroupHelper.getCurrentGroup(player) + 1) % maxGroups;
        LeaderGroupHelper.setCurrentGroup(player, nextGroup);
        player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_selected", nextGroup), true);
    }

    private static void stopTargetJob(ServerPlayer player) {
        LivingEntity subordinate = getTargetedSubordinate(player);
        if (subordinate == null) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.no_subordinates"), true);
            return;
        }

        // A subordinate with no assigned job gets its own message, so clearJob only runs when
        // there is a job to stop.
        if (LeaderJobAssignmentHelper.getAssignedJob(subordinate) == null) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.no_active_jobs"), true);
            return;
        }

        LeaderJobAssignmentHelper.clearJob(subordinate);
        player.displayClientMessage(Component.translatable("trnightmare.skill.leader.stopped_job", subordinate.getDisplayName()), true);
    }

    @Nullable
    private static LivingEntity getTargetedSubordinate(ServerPlayer player) {
        // The targeting reach is the leader's range, the same value that sizes the nearby search
        // box.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, LeaderProgression.range(player), false);
        // The player, a missing hit or a dead entity all count as no target.
        if (target == null || target == player || !target.isAlive()) {
            return null;
        }

        // A living target that is not the player's subordinate also yields null, so sneaking
        // actions never touch other entities.
        return OwnershipCompatHelper.isSubordinate(player, target) ? target : null;
    }

    private static java.util.List<LeaderCommandMenu.SubordinateEntry> buildMenuEntries(ServerPlayer player,
                                                                                       @Nullable UUID preferredSubordinateUuid,
                                                                                       @Nullable UUID targetedSubordinateUuid) {
        // The list is already capped and ordered by getNearbySubordinates, so entry order is the
        // menu's display order.
        return getNearbySubordinates(player, preferredSubordinateUuid).stream()
                .map(subordinate -> {
                    LeaderJob currentJob = LeaderJobAssignmentHelper.getAssignedJob(subordinate);
                    // Job state and last error are only read when a job is assigned; otherwise the
                    // entry shows IDLE and an empty error.
                    JobState state = currentJob == null ? JobState.IDLE : LeaderJobAssignmentHelper.getJobState(subordinate);
                    String lastError = currentJob == null ? "" : LeaderJobAssignmentHelper.getLastError(subordinate);
                    return new LeaderCommandMenu.SubordinateEntry(
                            subordinate.getUUID(),
                            subordinate.getDisplayName().getString(),
                            subordinate.getType().getDescription().getString(),
                            (float) Math.sqrt(subordinate.distanceToSqr(player)),
                            LeaderGroupHelper.getSubordinateGroup(player, subordinate.getUUID()),
                            currentJob,
                            state,
                            lastError,
                            Objects.equals(targetedSubordinateUuid, subordinate.getUUID()),
                            LeaderProgression.workSpeed(subordinate, currentJob),
                            currentJob == null ? null : LeaderJobAssignmentHelper.getFallbackJob(subordinate),
                            currentJob != null && LeaderJobAssignmentHelper.isFallbackActive(subordinate),
                            currentJob == null ? 0 : LeaderJobExperience.getXp(subordinate, currentJob),
                            currentJob == null ? 0 : LeaderWorkLog.lifetimeCount(subordinate, LeaderWorkLog.Category.of(currentJob)),
                            LeaderProfiles.of(subordinate));
                })
                .toList();
    }

    private static List<LivingEntity> getNearbySubordinates(ServerPlayer player, @Nullable UUID preferredSubordinateUuid) {
        // The cap is applied after sorting, so the preferred subordinate is always kept when
        // found, and the remaining slots go to the nearest ones.
        return findNearbySubordinates(player, preferredSubordinateUuid).stream()
                .limit(rosterCap(player))
                .toList();
    }

    /**
     * The roster ceiling: the leader's roster limit, multiplied while the
     * leader's nation has loaded territory in the current dimension.
     */
    public static int rosterCap(ServerPlayer player) {
        int base = LeaderProgression.rosterLimit(player);
        // For example, a base limit of 8 stays 8 with no loaded territory and becomes 16 with at
        // least one loaded claimed chunk.
        return loadedTerritoryChunks(player).isEmpty() ? base : base * TERRITORY_ROSTER_MULTIPLIER;
    }

    /**
     * The loaded chunks of the leader's nation in their current dimension, or
     * none when they have no nation or no claims in that dimension.
     */
    public static List<Long> loadedTerritoryChunks(ServerPlayer player) {
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            return List.of();
        }
        // Claims are looked up per dimension, so territory in other dimensions never counts here.
        Set<Long> claimed = nation.claims().get(player.level().dimension());
        if (claimed == null || claimed.isEmpty()) {
            return List.of();
        }
        ServerLevel level = player.serverLevel();
        List<Long> loaded = new ArrayList<>();
        for (long chunk : claimed) {
            // A chunk counts only when its entities are loaded, because only then can entity
            // searches in it find anything. A new list is built on each call, and one menu opening
            // calls this several times.
            if (level.areEntitiesLoaded(chunk)) {
                loaded.add(chunk);
            }
        }
        return loaded;
    }

    private static List<LivingEntity> findNearbySubordinates(ServerPlayer player, @Nullable UUID preferredSubordinateUuid) {
        ServerLevel level = player.serverLevel();
        // The player, dead entities and non-subordinates are excluded in both the range search and
        // the territory search.
        Predicate<LivingEntity> filter = e -> e != player
                && e.isAlive()
                && OwnershipCompatHelper.isSubordinate(player, e);

        // Subordinates within range plus those in every loaded territory chunk.
        Map<java.util.UUID, LivingEntity> found = new java.util.LinkedHashMap<>();
        // The range search box is the player's bounding box grown by the range on every axis, so
        // it is a box rather than a sphere.
        AABB box = player.getBoundingBox().inflate(LeaderProgression.range(player));
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box, filter)) {
            // Keying by UUID removes duplicates when an entity is both in range and inside a
            // loaded territory chunk; the first hit is kept.
            found.putIfAbsent(entity.getUUID(), entity);
        }
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        for (long chunk : loadedTerritoryChunks(player)) {
            // Shifting chunk coordinates left by 4 gives block coordinates: chunk x 3 starts at
            // block 48, so the box spans 48 to 64 over the full build height.
            int minX = ChunkPos.getX(chunk) << 4;
            int minZ = ChunkPos.getZ(chunk) << 4;
            AABB area = new AABB(minX, minY, minZ, minX + 16, maxY, minZ + 16);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area, filter)) {
                found.putIfAbsent(entity.getUUID(), entity);
            }
        }

        return found.values().stream()
                .sorted(Comparator
                        .comparing((LivingEntity entity) -> !Objects.equals(entity.getUUID(), preferredSubordinateUuid))
                        .thenComparingDouble(player::distanceToSqr)
                        .thenComparing(entity -> entity.getDisplayName().getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Nullable
    private static java.util.UUID preferredTargetUuid(ServerPlayer player) {
        LivingEntity target = getTargetedSubordinate(player);
        return target != null ? target.getUUID() : null;
    }

    private static int normalizeMode(int mode) {
        // Only the two group modes pass through unchanged; every other value, including designate,
        // becomes assign-job.
        return switch (mode) {
            case MODE_GROUP_MANAGEMENT, MODE_GROUP_PROJECT -> mode;
            default -> MODE_ASSIGN_JOB;
        };
    }

    @Override
    @Nullable
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.leader");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.leader.description");
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
