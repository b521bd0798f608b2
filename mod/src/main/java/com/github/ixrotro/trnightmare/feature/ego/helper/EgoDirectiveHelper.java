/*
 * Lets a player direct an ego from server-side menus. It builds sorted lists of the player's
 * learned skills for the management menu, assigns a study or boost task to an ego, advances that
 * task on each tick, toggles skills the ego avoids while awakened, and scores the results of a
 * conversation. All of this state lives in the ego's NBT tag under the keys below, and each write
 * is followed by markDirty. The task getters first move an older single-key study task into the
 * type/skill pair. A conversation needs startConversation before applyConversation, because the
 * latter refuses without the active flag and uses the stored start time to cap the reported
 * results.
 */
package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.config.mechanic.ego.GeneralEgoConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.menu.EgoEvolutionMenu;
import com.github.ixrotro.trnightmare.menu.EgoManagementMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class EgoDirectiveHelper {
    /**
     * Holds "study" or "boost"; when the key is absent, getTaskType reports no task.
     */
    public static final String TASK_TYPE_TAG = "trnightmareEgoTaskType";

    /**
     * Skill id stored as its string form and parsed again with tryParse on each tick.
     */
    public static final String TASK_SKILL_TAG = "trnightmareEgoTaskSkill";
    /**
     * Sorted list of skill id strings, written by writeAwakenDisabledSkills and read back as an
     * immutable set.
     */
    public static final String AWAKEN_DISABLED_SKILLS_TAG = "trnightmareEgoAwakenDisabledSkills";
    /**
     * Only migrateLegacyStudyTask reads this key, and clearActiveTask removes it so a cleared task
     * cannot come back.
     */
    private static final String LEGACY_STUDY_TAG = "trnightmareEgoStudySkill";
    /**
     * Game time of the last progress step; consumeTaskInterval reads it as 0 when absent, so a
     * fresh task can make progress on its first tick.
     */
    private static final String TASK_LAST_PROGRESS_TAG = "trnightmareEgoTaskLastProgress";
    private static final String TASK_TYPE_STUDY = "study";

    private static final String TASK_TYPE_BOOST = "boost";

    /**
     * Boolean on the skill's own tag; when it is true, canStudySkill rejects the skill.
     */
    private static final String DULLED_EGO_ANTI_SKILL_TAG = "trnightmare:dulled_ego_anti_skill";
    /**
     * A roll of nextFloat above this skips the step, so about three of every four intervals make
     * progress.
     */
    private static final float STUDY_PROGRESS_CHANCE = 0.75f; // 75%
    private static final int STUDY_MIN_GAIN = 1;
    /**
     * Used as the nextInt bound, so the gain is 1 + (0..3), giving 1 to 4 mastery per successful
     * step.
     */
    private static final int STUDY_MAX_GAIN = 4;
    /**
     * Study rolls happen at most once per 100 ticks; boost steps happen once per 20 ticks.
     */
    private static final long STUDY_INTERVAL_TICKS = 100L;
    private static final long BOOST_INTERVAL_TICKS = 20L;

    private static final int CONVERSE_SOCIAL_PER_GOLD = 1;
    private static final int CONVERSE_ADMIRATION_PER_SILVER = 1;
    /**
     * Divisor in the anti-cheat cap: elapsed ticks times 50 ms per tick, divided by this, is the
     * number of nodes that could have spawned.
     */
    private static final long CONVERSE_MIN_SPAWN_MILLIS = 320L;

    /**
     * Set by startConversation and cleared by applyConversation, so each start allows exactly one
     * scored result.
     */
    private static final String CONVERSE_ACTIVE_TAG = "trnightmareConverseActive";

    private static final String CONVERSE_START_TAG = "trnightmareConverseStart";
    /**
     * Day index (game time / 24000) that the count belongs to; a different stored day means the
     * count is stale.
     */
    private static final String CONVERSE_DAY_TAG = "trnightmareConverseDay";
    private static final String CONVERSE_COUNT_TAG = "trnightmareConverseCount";

    private EgoDirectiveHelper() {}

    public static List<EgoManagementMenu.EgoEntry> buildEntries(ServerPlayer player) {
        return EgoEvolutionMenu.buildEntries(player);
    }

    /**
     * Keeps only skills that canStudySkill accepts and sorts their ids by string, so the menu
     * order is stable.
     */
    public static List<ResourceLocation> listStudySkillIds(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(EgoDirectiveHelper::canStudySkill)
                .map(ManasSkillInstance::getSkillId)
                .filter(id -> id != null)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    public static List<ResourceLocation> listBoostSkillIds(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(EgoDirectiveHelper::canBoostSkill)
                .map(ManasSkillInstance::getSkillId)
                .filter(id -> id != null)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    /**
     * Unlike the study and boost lists, this one is unfiltered: every learned skill with an id can
     * be toggled.
     */
    public static List<ResourceLocation> listAwakenSkillIds(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkillId)
                .filter(id -> id != null)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    /**
     * The four lists are computed once here and passed both to the server-side menu and to the
     * open buffer, so the client builds its menu from the same data.
     */
    public static void openManagementMenu(ServerPlayer player) {
        List<EgoManagementMenu.EgoEntry> entries = buildEntries(player);
        List<ResourceLocation> studySkillIds = listStudySkillIds(player);
        List<ResourceLocation> boostSkillIds = listBoostSkillIds(player);
        List<ResourceLocation> awakenSkillIds = listAwakenSkillIds(player);
        player.openMenu(new SimpleMenuProvider(
                (syncId, inv, p) -> new EgoManagementMenu(syncId, inv, entries, studySkillIds, boostSkillIds, awakenSkillIds),
                Component.translatable("trnightmare.skill.ego_management.menu")
        ), buf -> EgoManagementMenu.writeOpenBuffer(buf, entries, studySkillIds, boostSkillIds, awakenSkillIds));
    }

    public static Optional<EgoInstance> findEgo(ServerPlayer player, String label) {
        // A null or blank label returns empty without querying the ego storage.
        if (label == null || label.isBlank()) return Optional.empty();
        return EgoAPI.getFrom(player).getEgo(label);
    }

    public static boolean beginStudy(ServerPlayer player, String egoLabel, ResourceLocation skillId) {
        return assignTask(player, egoLabel, skillId, TASK_TYPE_STUDY);
    }

    public static boolean beginBoost(ServerPlayer player, String egoLabel, ResourceLocation skillId) {
        return assignTask(player, egoLabel, skillId, TASK_TYPE_BOOST);
    }

    /**
     * A missing tag or key yields an empty set; strings that fail tryParse are dropped, and the
     * result is immutable.
     */
    public static Set<ResourceLocation> getAwakenDisabledSkills(EgoInstance ego) {
        if (ego.getTag() == null || !ego.getTag().contains(AWAKEN_DISABLED_SKILLS_TAG, net.minecraft.nbt.Tag.TAG_LIST)) {
            return Set.of();
        }
        ListTag list = ego.getTag().getList(AWAKEN_DISABLED_SKILLS_TAG, net.minecraft.nbt.Tag.TAG_STRING);
        Set<ResourceLocation> out = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) out.add(id);
        }
        return Set.copyOf(out);
    }

    /**
     * Flips one skill in or out of the awaken-disabled set; it fails when the ego or id is
     * missing, or when the player no longer has the skill.
     */
    public static boolean toggleAwakenDisabledSkill(ServerPlayer player, String egoLabel, ResourceLocation skillId) {
        Optional<EgoInstance> egoOpt = findEgo(player, egoLabel);
        if (egoOpt.isEmpty() || skillId == null) return false;
        Optional<ManasSkillInstance> skillOpt = SkillAPI.getSkillsFrom(player).getSkill(skillId);
        if (skillOpt.isEmpty()) {
            player.sendSystemMessage(Component.literal("That skill is no longer available."));
            return false;
        }

        EgoInstance ego = egoOpt.get();
        // Copied into a mutable set because getAwakenDisabledSkills returns an immutable one.
        Set<ResourceLocation> current = new HashSet<>(getAwakenDisabledSkills(ego));
        boolean disabled;
        if (current.contains(skillId)) {
            current.remove(skillId);
            disabled = false;
        } else {
            current.add(skillId);
            disabled = true;
        }
        writeAwakenDisabledSkills(ego, current);

        player.sendSystemMessage(Component.literal(
                egoDisplayName(ego)
                        + (disabled ? " will avoid " : " may use ")
                        + skillDisplayName(skillOpt.get().getSkill())
                        + " while awakened."
        ));
        return true;
    }

    /**
     * An empty set removes the key instead of storing an empty list; ids are sorted before writing
     * so the stored order is deterministic.
     */
    private static void writeAwakenDisabledSkills(EgoInstance ego, Set<ResourceLocation> skillIds) {
        if (skillIds.isEmpty()) {
            // With no tag there is nothing to remove, so no tag is created and nothing is marked
            // dirty.
            if (ego.getTag() != null) {
                ego.getOrCreateTag().remove(AWAKEN_DISABLED_SKILLS_TAG);
                ego.markDirty();
            }
            return;
        }
        ListTag list = new ListTag();
        skillIds.stream()
                .map(ResourceLocation::toString)
                .sorted()
                .forEach(id -> list.add(StringTag.valueOf(id)));
        ego.getOrCreateTag().put(AWAKEN_DISABLED_SKILLS_TAG, list);
        ego.markDirty();
    }

    /**
     * Per-tick driver for the ego's task. Owners that are not players are ignored, a task whose
     * skill id no longer parses or is no longer learned is cleared with a message, and the work is
     * then handed to the study or boost step.
     */
    public static void tickAssignedTask(EgoInstance ego, LivingEntity owner) {
        if (!(owner instanceof ServerPlayer player)) return;
        String taskType = getTaskType(ego);
        if (taskType.isBlank()) return;
        ResourceLocation skillId = ResourceLocation.tryParse(getTaskSkillId(ego));
        if (skillId == null) {
            clearActiveTask(ego);
            player.sendSystemMessage(Component.literal(egoDisplayName(ego) + " can no longer continue that task."));
            return;
        }

        Optional<ManasSkillInstance> skillOpt = SkillAPI.getSkillsFrom(player).getSkill(skillId);
        if (skillOpt.isEmpty()) {
            clearActiveTask(ego);
            player.sendSystemMessage(Component.literal(egoDisplayName(ego) + " can no longer continue that task."));
            return;
        }

        ManasSkillInstance skill = skillOpt.get();

        long gameTime = owner.level().getGameTime();
        if (TASK_TYPE_STUDY.equals(taskType)) {
            tickStudyTask(ego, player, skill, gameTime);
            return;
        }

        if (TASK_TYPE_BOOST.equals(taskType)) {
            tickBoostTask(ego, player, skill, gameTime);
            return;
        }

        // Any other stored task type is cleared silently.
        clearActiveTask(ego);
    }

    /**
     * Remaining conversations today: the stored count only applies when its stored day matches the
     * current day (gameTime / 24000). For example, a limit of 3 with 1 used gives 2, and a count
     * from an earlier day counts as 0.
     */
    public static int conversesLeft(EgoInstance ego, LivingEntity user) {
        long day = user.level().getGameTime() / 24000L;
        int used = ego.getOrCreateTag().getLong(CONVERSE_DAY_TAG) == day
                ? ego.getOrCreateTag().getInt(CONVERSE_COUNT_TAG)
                : 0;
        return Math.max(0, EgoData.CONFIG.conversesPerDay - used);
    }

    /**
     * Only checks the quota and records the start time and active flag; the daily count is
     * incremented later, in applyConversation.
     */
    public static boolean startConversation(ServerPlayer player, String egoLabel) {
        Optional<EgoInstance> egoOpt = findEgo(player, egoLabel);
        if (egoOpt.isEmpty()) return false;
        EgoInstance ego = egoOpt.get();
        if (conversesLeft(ego, player) <= 0) {
            player.displayClientMessage(Component.translatable("trnightmare.ego.converse.exhausted", egoDisplayName(ego)), true);
            return false;
        }
        ego.getOrCreateTag().putLong(CONVERSE_START_TAG, player.level().getGameTime());
        ego.getOrCreateTag().putBoolean(CONVERSE_ACTIVE_TAG, true);
        ego.markDirty();
        return true;
    }

    public static boolean applyConversation(ServerPlayer player, String egoLabel, int blueDots, int goldDots, int silverDots, boolean failed) {
        Optional<EgoInstance> egoOpt = findEgo(player, egoLabel);
        if (egoOpt.isEmpty()) return false;
        EgoInstance ego = egoOpt.get();
        // Without a started session the result is rejected, which also blocks applying the same
        // session twice.
        if (!ego.getOrCreateTag().getBoolean(CONVERSE_ACTIVE_TAG)) {
            player.displayClientMessage(Component.translatable("trnightmare.ego.converse.no_session", egoDisplayName(ego)), true);
            return false;
        }
        GeneralEgoConfig.General cfg = EgoData.CONFIG;
        long now = player.level().getGameTime();
        long elapsedTicks = Math.max(0L, now - ego.getOrCreateTag().getLong(CONVERSE_START_TAG));
        // The flag is cleared before any scoring, so a rejected or partial apply cannot be
        // replayed.
        ego.getOrCreateTag().putBoolean(CONVERSE_ACTIVE_TAG, false);
        long day = now / 24000L;
        // The first conversation of a new day resets the count to 0 before it is read.
        if (ego.getOrCreateTag().getLong(CONVERSE_DAY_TAG) != day) {
            ego.getOrCreateTag().putLong(CONVERSE_DAY_TAG, day);
            ego.getOrCreateTag().putInt(CONVERSE_COUNT_TAG, 0);
        }
        // Number of conversations already scored today; it becomes the exponent of the diminishing
        // weight.
        int session = ego.getOrCreateTag().getInt(CONVERSE_COUNT_TAG);
        ego.getOrCreateTag().putInt(CONVERSE_COUNT_TAG, session + 1);
        ego.markDirty();

        // Anti-cheat clamps: server enforces realistic maximums from elapsed conversation time.
        int possibleNodes = (int) (3L + (elapsedTicks * 50L) / CONVERSE_MIN_SPAWN_MILLIS);
        // Example: 200 elapsed ticks give 3 + 10000/320 = 34 possible nodes and 34/6 + 1 = 6
        // possible rare dots.
        int possibleRare = (possibleNodes / 6) + 1;
        // Negative reports are raised to 0; gold and silver are also capped by their config
        // maximum.
        blueDots = Math.min(Math.max(0, blueDots), possibleNodes);
        goldDots = Math.min(Math.max(0, goldDots), Math.min(cfg.converseMaxGold, possibleRare));
        silverDots = Math.min(Math.max(0, silverDots), Math.min(cfg.converseMaxSilver, possibleRare));

        // weight = diminishing^session, so the first conversation of the day gets 1.0; with 0.5
        // the third gets 0.25. A negative config value is treated as 0.
        double weight = Math.pow(Math.max(0.0, cfg.converseDiminishing), session);
        int reduction = failed ? calculateFailedConverseReduction(blueDots) : calculateConverseReduction(blueDots);
        // Animosity is floored at 0, so a large reduction cannot push it negative.
        ego.setAnimosity(Math.max(0, ego.getAnimosity() - reduction));
        // Gains are rounded, for example 3 gold at weight 0.5 gives round(1.5) = 2; a gain of 0 is
        // not applied or reported.
        int socialGain = (int) Math.round(goldDots * CONVERSE_SOCIAL_PER_GOLD * weight);
        int admirationGain = (int) Math.round(silverDots * CONVERSE_ADMIRATION_PER_SILVER * weight);
        if (socialGain > 0) ego.setSocialPoints(ego.getSocialPoints() + socialGain);
        if (admirationGain > 0) ego.addAdmirationDirect(admirationGain);
        StringBuilder summary = new StringBuilder(failed
                ? egoDisplayName(ego) + " conversation failed early. Animosity reduced by " + reduction + "."
                : egoDisplayName(ego) + " conversation succeeded. Animosity reduced by " + reduction + ".");
        if (socialGain > 0) summary.append(" Social +").append(socialGain).append(".");
        if (admirationGain > 0) summary.append(" Admiration +").append(admirationGain).append(".");
        player.sendSystemMessage(Component.literal(summary.toString()));
        return true;
    }

    /**
     * The multiplier doubles for every 10 blue dots, capped at 2^8. For example, 25 dots give 25 *
     * 4 = 100, then capped by converseMaxReduction (a negative cap counts as 0).
     */
    public static int calculateConverseReduction(int blueDots) {
        if (blueDots <= 0) return 0;
        int multiplier = 1 << Math.min(blueDots / 10, 8);
        return Math.min(blueDots * multiplier, Math.max(0, EgoData.CONFIG.converseMaxReduction));
    }

    /**
     * Half of the normal reduction, rounded up, with at least 1 whenever the normal reduction is
     * positive: 100 gives 50, and 1 gives 1.
     */
    public static int calculateFailedConverseReduction(int blueDots) {
        int reduction = calculateConverseReduction(blueDots);
        return reduction <= 0 ? 0 : Math.max(1, (reduction + 1) / 2);
    }

    /**
     * Calls the migration first, so reading can write to the tag; returns an empty string when no
     * task is set.
     */
    public static String getTaskType(EgoInstance ego) {
        migrateLegacyStudyTask(ego);
        if (ego.getTag() != null && ego.getTag().contains(TASK_TYPE_TAG)) {
            return ego.getTag().getString(TASK_TYPE_TAG);
        }
        return "";
    }

    public static String getTaskSkillId(EgoInstance ego) {
        migrateLegacyStudyTask(ego);
        if (ego.getTag() != null && ego.getTag().contains(TASK_SKILL_TAG)) {
            return ego.getTag().getString(TASK_SKILL_TAG);
        }
        return "";
    }
    /**
     * Falls back to the raw stored string when it does not parse or is not in the skill registry.
     */
    public static String getTaskSkillName(EgoInstance ego) {
        String rawSkillId = getTaskSkillId(ego);
        if (rawSkillId.isBlank()) return "";

        ResourceLocation skillId = ResourceLocation.tryParse(rawSkillId);
        if (skillId == null) return rawSkillId;

        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        return skill != null && skill.getName() != null ? skill.getName().getString() : rawSkillId;
    }

    /**
     * Text shown for the current task; it is empty when there is no task or the type is unknown.
     */
    public static String getTaskSummary(EgoInstance ego) {
        String skillName = getTaskSkillName(ego);
        return switch (getTaskType(ego)) {
            case TASK_TYPE_STUDY -> skillName.isBlank() ? "Studying" : "Studying: " + skillName;
            case TASK_TYPE_BOOST -> skillName.isBlank() ? "Boosting" : "Boosting: " + skillName;
            default -> "";
        };
    }

    public static boolean isStudyTask(EgoInstance ego) {
        return TASK_TYPE_STUDY.equals(getTaskType(ego));
    }

    public static boolean isBoostTask(EgoInstance ego) {
        return TASK_TYPE_BOOST.equals(getTaskType(ego));
    }

    /**
     * Validates the ego, the skill and its eligibility for the task type, then replaces any
     * existing task, so an ego holds at most one task at a time.
     */
    private static boolean assignTask(ServerPlayer player, String egoLabel, ResourceLocation skillId, String taskType) {
        Optional<EgoInstance> egoOpt = findEgo(player, egoLabel);
        if (egoOpt.isEmpty() || skillId == null) return false;

        Optional<ManasSkillInstance> skillOpt = SkillAPI.getSkillsFrom(player).getSkill(skillId);
        if (skillOpt.isEmpty()) {
            player.sendSystemMessage(Component.literal("That skill is no longer available."));
            return false;
        }

        ManasSkillInstance skill = skillOpt.get();
        if (!isValidTaskTarget(taskType, skill)) {
            player.sendSystemMessage(Component.literal(invalidTaskMessage(taskType)));
            return false;
        }

        EgoInstance ego = egoOpt.get();
        // Clearing first also drops the legacy key and the last-progress stamp of the previous
        // task.
        clearActiveTask(ego);
        ego.getOrCreateTag().putString(TASK_TYPE_TAG, taskType);
        ego.getOrCreateTag().putString(TASK_SKILL_TAG, skillId.toString());
        ego.getOrCreateTag().remove(TASK_LAST_PROGRESS_TAG);
        ego.markDirty();
        player.sendSystemMessage(Component.literal(
                egoDisplayName(ego) + " begins " + taskVerb(taskType) + " " + skillDisplayName(skill.getSkill()) + "."));
        return true;
    }

    /**
     * Re-checks eligibility on every tick, because the skill may have reached max mastery or been
     * flagged since the task was assigned.
     */
    private static void tickStudyTask(EgoInstance ego, ServerPlayer player, ManasSkillInstance skill, long gameTime) {
        if (!canStudySkill(skill)) {
            clearActiveTask(ego);
            if (skill.getMastery() >= skill.getMaxMastery()) {
                player.sendSystemMessage(Component.literal(
                        egoDisplayName(ego) + " has fully mastered " + skillDisplayName(skill.getSkill()) + "."));
            } else {
                player.sendSystemMessage(Component.literal(
                        egoDisplayName(ego) + " can no longer study " + skillDisplayName(skill.getSkill()) + "."));
            }
            return;
        }

        // The interval is used up before the random roll, so a failed roll still waits a full
        // interval.
        if (!consumeTaskInterval(ego, gameTime, STUDY_INTERVAL_TICKS)) return;
        if (player.getRandom().nextFloat() > STUDY_PROGRESS_CHANCE) return;

        double current = skill.getMastery();
        double gain = STUDY_MIN_GAIN + player.getRandom().nextInt(STUDY_MAX_GAIN);
        // Clamped to the maximum: mastery 98 of 100 with a gain of 4 becomes 100.
        double updated = Math.min(skill.getMaxMastery(), current + gain);
        // Skips the write when the clamp leaves mastery unchanged.
        if (updated <= current) return;

        applyStudyMastery(player, skill, updated);
        // The player's skill storage has to be marked dirty as well, since mastery lives on the
        // skill instance and not on the ego.
        SkillAPI.getSkillsFrom(player).markDirty();
        // Mastery is read again after the update, because the TensuraSkill path updates it through
        // addMasteryPoint.
        if (skill.getMastery() >= skill.getMaxMastery()) {
            clearActiveTask(ego);
            player.sendSystemMessage(Component.literal(
                    egoDisplayName(ego) + " has fully mastered " + skillDisplayName(skill.getSkill()) + "."));
        }
    }

    /**
     * Every 20 ticks, lowers the cooldown by one on each mode of the skill whose cooldown is above
     * zero.
     */
    private static void tickBoostTask(EgoInstance ego, ServerPlayer player, ManasSkillInstance skill, long gameTime) {
        if (!canBoostSkill(skill)) {
            clearActiveTask(ego);
            player.sendSystemMessage(Component.literal(
                    egoDisplayName(ego) + " can no longer boost " + skillDisplayName(skill.getSkill()) + "."));
            return;
        }

        if (!consumeTaskInterval(ego, gameTime, BOOST_INTERVAL_TICKS)) return;

        for (int mode = 0; mode < skill.getModes(); mode++) {
            if (skill.getCoolDown(mode) > 0) {
                skill.decreaseCoolDown(1, mode);
            }
        }
    }

    /**
     * Returns true and stamps the time when at least the interval has passed since the last stamp.
     * With the last stamp at 100 and an interval of 100, time 150 returns false and time 200
     * returns true.
     */
    private static boolean consumeTaskInterval(EgoInstance ego, long gameTime, long interval) {
        long last = ego.getTag() != null ? ego.getTag().getLong(TASK_LAST_PROGRESS_TAG) : 0L;
        if (gameTime - last < interval) return false;
        ego.getOrCreateTag().putLong(TASK_LAST_PROGRESS_TAG, gameTime);
        ego.markDirty();
        return true;
    }

    /**
     * Unknown task types are never valid targets.
     */
    private static boolean isValidTaskTarget(String taskType, ManasSkillInstance skill) {
        if (TASK_TYPE_STUDY.equals(taskType)) return canStudySkill(skill);
        if (TASK_TYPE_BOOST.equals(taskType)) return canBoostSkill(skill);
        return false;
    }

    /**
     * Any type other than boost gets the study wording.
     */
    private static String invalidTaskMessage(String taskType) {
        if (TASK_TYPE_BOOST.equals(taskType)) return "That skill cannot be boosted right now.";
        return "That skill cannot be studied right now.";
    }

    /**
     * Rejects a skill that is missing parts, is flagged with the dulled tag, has a remove time
     * other than -1, has negative mastery, or is already at max mastery.
     */
    private static boolean canStudySkill(ManasSkillInstance skill) {
        if (skill == null || skill.getSkill() == null || skill.getSkillId() == null) return false;
        if (skill.getOrCreateTag().getBoolean(DULLED_EGO_ANTI_SKILL_TAG)) return false;
        if (skill.getRemoveTime() != -1) return false;
        if (skill.getMastery() < 0) return false;
        return skill.getMastery() < skill.getMaxMastery();
    }

    /**
     * TensuraSkill instances receive only the positive difference through addMasteryPoint; other
     * skills get mastery set directly.
     */
    private static void applyStudyMastery(ServerPlayer player, ManasSkillInstance skill, double updated) {
        if (skill.getSkill() instanceof TensuraSkill tensuraSkill) {
            double delta = updated - skill.getMastery();
            if (delta > 0) {
                tensuraSkill.addMasteryPoint(skill, player, delta);
            }
            return;
        }

        // Captured before setMastery so that onSkillMastered fires only on the step that reaches
        // the maximum.
        boolean mastered = skill.getMastery() >= skill.getMaxMastery();
        skill.setMastery(updated);
        if (!mastered && skill.getMastery() >= skill.getMaxMastery()) {
            skill.onSkillMastered(player);
        }
    }

    /**
     * Boost eligibility is decided by DivineWisdomCoreHelper.isEgoBoostCandidate, after the null
     * checks.
     */
    private static boolean canBoostSkill(ManasSkillInstance skill) {
        return skill != null && skill.getSkill() != null && skill.getSkillId() != null
                && DivineWisdomCoreHelper.isEgoBoostCandidate(skill.getSkill());
    }

    private static void clearActiveTask(EgoInstance ego) {
        // With no tag there is no task to clear, and no tag is created.
        if (ego.getTag() == null) return;
        ego.getOrCreateTag().remove(LEGACY_STUDY_TAG);
        ego.getOrCreateTag().remove(TASK_TYPE_TAG);
        ego.getOrCreateTag().remove(TASK_SKILL_TAG);
        ego.getOrCreateTag().remove(TASK_LAST_PROGRESS_TAG);
        ego.markDirty();
    }

    /**
     * Runs only when the legacy key exists and no new type key does. A blank legacy value is
     * simply deleted; otherwise it becomes a study task for that skill id.
     */
    private static void migrateLegacyStudyTask(EgoInstance ego) {
        if (ego.getTag() == null || ego.getTag().contains(TASK_TYPE_TAG) || !ego.getTag().contains(LEGACY_STUDY_TAG)) return;
        String legacySkillId = ego.getTag().getString(LEGACY_STUDY_TAG);
        if (legacySkillId == null || legacySkillId.isBlank()) {
            ego.getOrCreateTag().remove(LEGACY_STUDY_TAG);
            ego.markDirty();
            return;
        }
        ego.getOrCreateTag().putString(TASK_TYPE_TAG, TASK_TYPE_STUDY);
        ego.getOrCreateTag().putString(TASK_SKILL_TAG, legacySkillId);
        ego.getOrCreateTag().remove(LEGACY_STUDY_TAG);
        ego.markDirty();
    }

    /**
     * Any type other than boost is worded as studying.
     */
    private static String taskVerb(String taskType) {
        return TASK_TYPE_BOOST.equals(taskType) ? "boosting" : "studying";
    }

    /**
     * Prefers the ego's label and falls back to its display name when the label is null or blank.
     */
    private static String egoDisplayName(EgoInstance ego) {
        String label = ego.getLabel();
        return label == null || label.isBlank() ? ego.getDisplayName().getString() : label;
    }

    private static String skillDisplayName(ManasSkill skill) {
        // Falls back to "Unknown Skill" when the skill or its name is missing.
        return skill != null && skill.getName() != null ? skill.getName().getString() : "Unknown Skill";
    }
}
