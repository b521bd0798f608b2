/*
 * Gives a player three modes for commanding subordinates found within RANGE blocks. A plain press
 * opens a command menu for the current mode. The menu lists up to MAX_MENU_SUBORDINATES nearby
 * subordinates with their group, job, job state, speed, XP and work counts, built on the server
 * from the group, job, progression and work-log helpers. A sneaking press instead acts on the
 * subordinate under the crosshair or on the current group: it stops that subordinate's job,
 * removes it from its group (cycling the group when there is no target), or just cycles the group.
 * The skill can be learned only if the base check passes and the entity has at least 10 named
 * subordinates.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.leader.JobState;
import com.github.ixrotro.trnightmare.feature.leader.LeaderGroupHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProfiles;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;
import com.github.ixrotro.trnightmare.feature.leader.LeaderWorkLog;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class LeaderSkill extends Skill {
  /**
   * Mode indices. nextMode wraps them in the order 0, 1, 2, and normalizeMode maps any other value
   * to MODE_ASSIGN_JOB.
   */
  private static final int MODE_ASSIGN_JOB = 0;
  private static final int MODE_GROUP_MANAGEMENT = 1;
  private static final int MODE_GROUP_PROJECT = 2;

  /**
   * Used both as the box inflation for the nearby search and as the targeting distance. It is sent
   * to the menu as a float.
   */
  private static final double RANGE = 24.0;
  /**
   * Caps the list built by getNearbySubordinates. This also limits the group helpers, since they
   * filter that capped list.
   */
  private static final int MAX_MENU_SUBORDINATES = 40;
  private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/extra/leader.png");

  public LeaderSkill() {
    super(SkillType.EXTRA);
  }

  public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
    if (!super.canLearnSkill(instance, entity)) return false;

    return EvolutionCondition.getNamedSubordinateCount(entity) >= 10;
  }

  public int getModes(ManasSkillInstance instance) {
    return 3;
  }

  public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
    // Wraps at both ends. Example: going backward from 0 gives 2, and going forward from 2 gives
    // 0.
    if (reverse) return mode == MODE_ASSIGN_JOB ? MODE_GROUP_PROJECT : mode - 1;
    return mode == MODE_GROUP_PROJECT ? MODE_ASSIGN_JOB : mode + 1;
  }

  public Component getModeName(ManasSkillInstance instance, int mode) {
    String s = switch (mode) {
      case MODE_ASSIGN_JOB -> "trnightmare.skill.mode.leader.assign_job";
      case MODE_GROUP_MANAGEMENT -> "trnightmare.skill.mode.leader.group_management";
      case MODE_GROUP_PROJECT -> "trnightmare.skill.mode.leader.group_project";
      // Any out-of-range mode shows the skill's own name.
      default -> "trnightmare.skill.leader";
    };
    return Component.translatable(s);
  }

  public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    // Acts only for a server-side player. Other entities and the client side do nothing.
    if (!(entity instanceof ServerPlayer player)) return;

    boolean sneaking = player.isShiftKeyDown();
    switch (mode) {
      case MODE_ASSIGN_JOB -> {
        // Assign jobs opens the leader menu; shift stops the targeted subordinate's current job.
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
      default -> {
      }
    }
  }

  public static void openLeaderMenu(ServerPlayer player, int requestedMode) {
    // The subordinate under the crosshair, if any, becomes the preferred entry that is listed
    // first.
    openLeaderMenu(player, requestedMode, preferredTargetUuid(player));
  }

  public static void openLeaderMenu(ServerPlayer player, int requestedMode, @Nullable UUID preferredSubordinateUuid) {
    // The crosshair target is computed again here, apart from the preferred UUID. The preferred
    // entry is sorted first, while the targeted entry is flagged in its SubordinateEntry, and the
    // two may differ.
    int mode = normalizeMode(requestedMode);
    int currentGroup = LeaderGroupHelper.getCurrentGroup(player);
    UUID targetedSubordinateUuid = preferredTargetUuid(player);
    List<LeaderCommandMenu.SubordinateEntry> entries = buildMenuEntries(player, preferredSubordinateUuid, targetedSubordinateUuid);
    LeaderCommandMenu.LeaderStatus status = new LeaderCommandMenu.LeaderStatus((float) RANGE, LeaderGroupHelper.getMaxGroups(),
        MAX_MENU_SUBORDINATES, (float) LeaderProgression.masteryFraction(player), LeaderWorkLog.todayCounts(player), 0);

    // The same entries, mode, group and status are passed both to the server-side menu constructor
    // and to the buffer written for the client, so both sides open with the same data.
    player.openMenu(
        new SimpleMenuProvider(
            (syncId, inv, p) -> new LeaderCommandMenu(syncId, entries, mode, currentGroup, preferredSubordinateUuid, false, status),
            Component.translatable("trnightmare.skill.leader.menu.command")
        ),
        buf -> LeaderCommandMenu.writeOpenBuffer(buf, entries, mode, currentGroup, preferredSubordinateUuid, false, status)
    );
  }

  public static int assignNearbyGroupJob(ServerPlayer player, int group, LeaderJob job) {
    int assigned = 0;
    // Assigns the job at the leader's current block position and records the leader's UUID. The
    // return value counts the subordinates assigned and is 0 when none are in range.
    for (LivingEntity subordinate : getNearbyGroupSubordinates(player, group)) {
      LeaderJobAssignmentHelper.assignJob(subordinate, job, player.blockPosition(), player.getUUID());
      assigned++;
    }
    return assigned;
  }

  public static List<LivingEntity> getNearbyGroupSubordinates(ServerPlayer player, int group) {
    // Group filtering happens after the nearest-first cap of MAX_MENU_SUBORDINATES, so only those
    // capped entities are considered.
    return getNearbySubordinates(player, null).stream()
        .filter(entity -> LeaderGroupHelper.getSubordinateGroup(player, entity.getUUID()) == group)
        .toList();
  }

  private static void removeTargetFromGroupOrCycle(ServerPlayer player) {
    LivingEntity subordinate = getTargetedSubordinate(player);
    // With no valid target, the sneaking press falls back to selecting the next group.
    if (subordinate == null) {
      cycleCurrentGroup(player);
      return;
    }

    LeaderGroupHelper.removeSubordinateFromGroup(player, subordinate.getUUID());
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.leader.group_removed", subordinate.getDisplayName()),
        true
    );
  }

  private static void cycleCurrentGroup(ServerPlayer player) {
    int maxGroups = LeaderGroupHelper.getMaxGroups();
    // Wraps with modulo. Example: with 4 groups and group 3 current, the next group is 0.
    int nextGroup = (LeaderGroupHelper.getCurrentGroup(player) + 1) % maxGroups;
    LeaderGroupHelper.setCurrentGroup(player, nextGroup);
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.leader.group_selected", nextGroup),
        true
    );
  }

  private static void stopTargetJob(ServerPlayer player) {
    LivingEntity subordinate = getTargetedSubordinate(player);
    // The player gets an action-bar message whether there is no target or the target has no job,
    // and nothing is cleared in either case.
    if (subordinate == null) {
      player.displayClientMessage(Component.translatable("trnightmare.skill.leader.no_subordinates"), true);
      return;
    }

    if (LeaderJobAssignmentHelper.getAssignedJob(subordinate) == null) {
      player.displayClientMessage(Component.translatable("trnightmare.skill.leader.no_active_jobs"), true);
      return;
    }

    LeaderJobAssignmentHelper.clearJob(subordinate);
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.leader.stopped_job", subordinate.getDisplayName()),
        true
    );
  }

  @Nullable
  private static LivingEntity getTargetedSubordinate(ServerPlayer player) {
    LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, RANGE, false);
    // Rejects a missing, dead or self target before the ownership check.
    if (target == null || target == player || !target.isAlive()) return null;

    return OwnershipCompatHelper.isSubordinate(player, target) ? target : null;
  }

  private static List<LeaderCommandMenu.SubordinateEntry> buildMenuEntries(
      ServerPlayer player,
      @Nullable UUID preferredSubordinateUuid,
      @Nullable UUID targetedSubordinateUuid
  ) {
    return getNearbySubordinates(player, preferredSubordinateUuid).stream()
        .map(subordinate -> {
          // With no job, the entry shows IDLE, an empty error, no fallback job, inactive fallback,
          // and zero XP and work count. Otherwise these are read from the helpers.
          LeaderJob currentJob = LeaderJobAssignmentHelper.getAssignedJob(subordinate);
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
              LeaderProfiles.of(subordinate)
          );
        })
        .toList();
  }

  private static List<LivingEntity> getNearbySubordinates(ServerPlayer player, @Nullable UUID preferredSubordinateUuid) {
    AABB box = player.getBoundingBox().inflate(RANGE);
    // Sorts the preferred UUID first (false sorts before true), then by distance, then by display
    // name ignoring case, and keeps the first MAX_MENU_SUBORDINATES. A null preferred UUID matches
    // no entity.
    return player.level().getEntitiesOfClass(LivingEntity.class, box, e ->
            e != player && e.isAlive() && OwnershipCompatHelper.isSubordinate(player, e)
        ).stream()
        .sorted(Comparator
            .comparing((LivingEntity e) -> !Objects.equals(e.getUUID(), preferredSubordinateUuid))
            .thenComparingDouble(e -> e.distanceToSqr(player))
            .thenComparing(e -> e.getDisplayName().getString(), String.CASE_INSENSITIVE_ORDER))
        .limit(MAX_MENU_SUBORDINATES)
        .toList();
  }

  @Nullable
  private static UUID preferredTargetUuid(ServerPlayer player) {
    LivingEntity target = getTargetedSubordinate(player);
    return target != null ? target.getUUID() : null;
  }

  private static int normalizeMode(int mode) {
    return switch (mode) {
      case MODE_GROUP_MANAGEMENT, MODE_GROUP_PROJECT -> mode;
      default -> MODE_ASSIGN_JOB;
    };
  }

  @Nullable
  public MutableComponent getName() {
    return Component.translatable("trnightmare.skill.leader");
  }

  public MutableComponent getSkillDescription() {
    return Component.translatable("trnightmare.skill.leader.description");
  }

  @Nullable
  public ResourceLocation getSkillIcon() {
    return SKILL_ICON;
  }
}
