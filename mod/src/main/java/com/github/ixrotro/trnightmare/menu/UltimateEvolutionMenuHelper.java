/*
 * Builds the server-side list of ultimate evolution routes shown in a menu, and carries out the
 * route a player picks. openMenu checks the gamerule and then calls buildEntries. buildEntries
 * walks every registered skill that has ultimate-target conditions and keeps ultimate,
 * evolution-enabled targets the player has not yet evolved. For each, it works out readiness, slot
 * room and imprint and magicule blocks, turns them into a status code, labels and detail lines,
 * and sorts by priority and then name. executeSelection re-checks the gamerule and the target,
 * sends the Shub target down its own path, and hands every other target to
 * UltimateEvolutionHelper.tryEvolveFromUnique.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateSlotHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;

import org.jetbrains.annotations.Nullable;

/**
 * Builds relevant evolution entries and executes player selections from the
 * ultimate evolution menu.
 */
public final class UltimateEvolutionMenuHelper {
    /**
     * Translation key of the keybind that opens the menu; openMenuPrompt wraps it in a keybind
     * component so the client shows the player's bound key.
     */
    public static final String KEYBIND_TRANSLATION_KEY = "trnightmare.keybinding.ultimate_evolution_menu";
    public static final String KEY_CATEGORY_TRANSLATION_KEY = "key.categories.trnightmare";

    private UltimateEvolutionMenuHelper() {
    }

    /**
     * Reads the gamerule from the player's current level. Every public entry point checks it
     * first, so turning it off hides the menu and rejects selections.
     */
    public static boolean ultimatesEnabled(ServerPlayer player) {
        return player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS);
    }

    public static void openMenu(ServerPlayer player) {
        if (!ultimatesEnabled(player)) {
            // The true flag sends the red message to the action bar rather than to chat, and no
            // menu is opened.
            player.displayClientMessage(Component.translatable("trnightmare.evolution.ultimates_disabled").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The single list built here is captured both by the menu factory and by the open-buffer
        // writer, so the server menu and the data sent to the client describe the same entries.
        List<UltimateEvolutionMenu.EvolutionEntry> entries = buildEntries(player);
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, ignoredPlayer) -> new UltimateEvolutionMenu(syncId, inventory, entries),
                Component.translatable("trnightmare.skill.ultimate_evolution.menu")
        ), buffer -> UltimateEvolutionMenu.writeOpenBuffer(buffer, entries));
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    /**
     * When ultimates are disabled this returns an empty mutable list rather than null, so callers
     * can iterate without checks.
     */
    public static List<UltimateEvolutionMenu.EvolutionEntry> buildEntries(ServerPlayer player) {
        List<UltimateEvolutionMenu.EvolutionEntry> entries = new ArrayList<>();
        if (!ultimatesEnabled(player)) {
            return entries;
        }

        for (ResourceLocation targetSkillId : allEvolutionTargets()) {
            ManasSkill targetSkill = SkillAPI.getSkillRegistry().get(targetSkillId);
            // Skips targets that are not Tensura skills, are not of ULTIMATE type, have evolution
            // disabled in their config, or that the player has already evolved into.
            if (!(targetSkill instanceof Skill targetTensuraSkill)
                    || targetTensuraSkill.getType() != Skill.SkillType.ULTIMATE
                    || !isEvolutionEnabled(targetSkill)
                    || UltimateEvolutionHelper.hasEvolved(player, targetSkill)) {
                continue;
            }

            List<ManasSkill> predecessors = EvolutionConditions.ultimatePredecessor(targetSkillId);
            boolean pending = UltimateSlotHelper.hasPendingUltimate(player, targetSkillId);
            boolean conditionsMet = conditionsMet(player, targetSkillId);
            // Ready means the conditions pass, the player has enough max magicule, and no source
            // skill carries an imprint; slot room is left out on purpose so a ready route can
            // still be queued.
            boolean ready = conditionsMet && hasMagicule(player, targetSkill)
                    && !UltimateEvolutionHelper.hasImprintedPredecessor(player, predecessors);

            // Only show routes that are pending, ready to claim, or tied to an owned or historical predecessor
            if (!isRelevantRoute(player, predecessors, pending, conditionsMet)) {
                continue;
            }

            int metConditions = metConditionCount(player, targetSkillId);
            int totalConditions = totalConditionCount(targetSkillId);
            // When the slot system is off, room counts as always available.
            boolean hasRoom = !UltimateSlotHelper.isEnabled(player) || UltimateSlotHelper.hasRoom(player);
            boolean blockedByImprint = UltimateEvolutionHelper.hasImprintedPredecessor(player, predecessors);
            boolean blockedByMagicule = !hasMagicule(player, targetSkill);
            int statusKind = determineStatusKind(conditionsMet, ready, pending, hasRoom, blockedByImprint, blockedByMagicule);
            String statusLabel = determineStatusLabel(statusKind);
            String actionLabel = determineActionLabel(ready, pending, hasRoom);
            // A ready route stays clickable unless it is already pending and there is no room. For
            // example, ready and not pending with no room gives enabled true with action "Queue
            // Evolution", while ready, pending and no room gives enabled false with status
            // "Queued".
            boolean enabled = ready && (!pending || hasRoom);
            entries.add(new UltimateEvolutionMenu.EvolutionEntry(
                    targetSkillId,
                    targetSkill.getName().getString(),
                    routeLabel(predecessors),
                    primarySourceSkillId(predecessors),
                    sourceSkillIds(predecessors),
                    targetSkill.getSkillDescription().getString(),
                    statusLabel,
                    actionLabel,
                    statusKind,
                    enabled,
                    metConditions,
                    totalConditions,
                    buildDetailLines(player, targetSkillId, targetSkill, predecessors, conditionsMet, pending, hasRoom, blockedByImprint, blockedByMagicule)
            ));
        }

        // Ready entries come first and in-progress ones last; ties are broken by display name,
        // lowercased with the root locale so ordering does not depend on the server's language.
        entries.sort(Comparator
                .comparingInt(UltimateEvolutionMenuHelper::entryPriority)
                .thenComparing(entry -> entry.displayName().toLowerCase(Locale.ROOT)));
        return entries;
    }

    public static boolean executeSelection(ServerPlayer player, ResourceLocation targetSkillId) {
        // A null id or disabled ultimates fail fast with false and no side effects.
        if (targetSkillId == null || !ultimatesEnabled(player)) {
            return false;
        }

        // Shub is matched by id before the registry lookup so it always uses its dedicated
        // confirmation path instead of the generic one.
        if (targetSkillId.equals(UltimateSkills.SHUB_NIGGURATH.getId())) {
            return tryEvolveShub(player);
        }

        ManasSkill targetSkill = SkillAPI.getSkillRegistry().get(targetSkillId);
        if (!(targetSkill instanceof Skill tensuraSkill) || tensuraSkill.getType() != Skill.SkillType.ULTIMATE) {
            return false;
        }

        // Unlike buildEntries, this repeats the ultimate-type and config checks itself, because a
        // client can send any id regardless of what the menu listed.
        if (!(targetSkill instanceof UltimateSkill ultimateSkill) || !ultimateSkill.DefaultConfig().enableUltimateEvolution()) {
            return false;
        }

        List<EvolutionCondition> conditions = EvolutionConditions.evolutionConditionsForUltimateTarget(targetSkillId);
        // An empty condition list is rejected here, although allEvolutionTargets still lists such
        // a target, since it only requires a non-null list.
        if (conditions == null || conditions.isEmpty()) {
            return false;
        }

        return UltimateEvolutionHelper.tryEvolveFromUnique(
                player,
                targetSkill,
                conditions,
                Component.translatable("trnightmare.evolution.default"),
                EvolutionConditions.ultimatePredecessor(targetSkillId));
    }

    public static Component openMenuPrompt() {
        return Component.keybind(KEYBIND_TRANSLATION_KEY);
    }

    /**
     * A skill counts as an evolution target as soon as its id maps to a non-null condition list;
     * skills the registry cannot resolve to an id are dropped.
     */
    private static List<ResourceLocation> allEvolutionTargets() {
        List<ResourceLocation> targets = new ArrayList<>();
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(skill);
            if (skillId != null && EvolutionConditions.evolutionConditionsForUltimateTarget(skillId) != null) {
                targets.add(skillId);
            }
        }
        return targets;
    }

    private static boolean isEvolutionEnabled(ManasSkill skill) {
        return skill instanceof UltimateSkill ultimateSkill && ultimateSkill.DefaultConfig().enableUltimateEvolution();
    }

    /**
     * Returns true if the route is pending, its conditions are met, or the
     * player owns or has mastered/historically held a predecessor.
     */
    private static boolean isRelevantRoute(final ServerPlayer player,
                                          final @Nullable List<ManasSkill> predecessors,
                                          final boolean pending,
                                          final boolean conditionsMet) {
        // Pending or conditions met is always relevant (for claiming)
        if (pending || conditionsMet) {
            return true;
        }

        // With no pending claim and no met conditions, a route without predecessors has nothing
        // left that could make it relevant.
        if (predecessors == null || predecessors.isEmpty()) {
            return false;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkill predecessor : predecessors) {
            // Null entries in the predecessor list are skipped rather than ending the scan, so a
            // later valid predecessor can still make the route relevant.
            if (predecessor == null) {
                continue;
            }
            // Check if predecessor is currently owned
            if (storage.getSkill(predecessor).isPresent()) {
                return true;
            }
            // Check if predecessor was mastered or is historical
            if (UltimateEvolutionHelper.hasMasteredOrHistorical(player, predecessor)) {
                return true;
            }
        }

        return false;
    }

    private static boolean conditionsMet(ServerPlayer player, ResourceLocation targetSkillId) {
        // Shub is judged by its own URIEL_TO_SHUB list plus ShubNiggurathHelper.method1Ready, not
        // by the generic target lookup; a null list counts as not met.
        if (targetSkillId.equals(UltimateSkills.SHUB_NIGGURATH.getId())) {
            return EvolutionConditions.URIEL_TO_SHUB != null
                    && ShubNiggurathHelper.method1Ready(player)
                    && EvolutionCondition.EvolutionUtil.passesAll(player, EvolutionConditions.URIEL_TO_SHUB);
        }

        List<EvolutionCondition> conditions = EvolutionConditions.evolutionConditionsForUltimateTarget(targetSkillId);
        return conditions != null && EvolutionCondition.EvolutionUtil.passesAll(player, conditions);
    }

    /**
     * A target that is not a TensuraSkill counts as lacking magicule, so buildEntries marks it
     * blocked by magicule and never ready.
     */
    private static boolean hasMagicule(ServerPlayer player, ManasSkill targetSkill) {
        if (!(targetSkill instanceof TensuraSkill tensuraSkill)) {
            return false;
        }
        return UltimateEvolutionHelper.hasMagiculeForUltimate(player, tensuraSkill);
    }

    /**
     * Each condition is checked with checkWithoutEffects, so counting progress for the menu does
     * not trigger condition side effects. Counts always come from the generic target list, even
     * for Shub.
     */
    private static int metConditionCount(ServerPlayer player, ResourceLocation targetSkillId) {
        List<EvolutionCondition> conditions = conditionList(targetSkillId);
        int met = 0;
        for (EvolutionCondition condition : conditions) {
            if (EvolutionCondition.checkWithoutEffects(condition, player)) {
                met++;
            }
        }
        return met;
    }

    private static int totalConditionCount(ResourceLocation targetSkillId) {
        return conditionList(targetSkillId).size();
    }

    /**
     * Maps a missing condition list to an immutable empty list, so the count and checklist helpers
     * never see null.
     */
    private static List<EvolutionCondition> conditionList(ResourceLocation targetSkillId) {
        List<EvolutionCondition> conditions = EvolutionConditions.evolutionConditionsForUltimateTarget(targetSkillId);
        return conditions == null ? List.of() : conditions;
    }

    // 1 = ready, 2 = awaiting slot, 3 = queued, 4 = blocked, 0 = in progress
    private static int determineStatusKind(boolean conditionsMet, boolean ready,
                                          boolean pending, boolean hasRoom,
                                          boolean blockedByImprint, boolean blockedByMagicule) {
        // The checks run in priority order: a pending route with no room reports Queued even when
        // it is also blocked. A blocked code needs conditionsMet, so with conditions unmet a
        // magicule shortfall still yields 0. Example: conditions met, magicule short and room free
        // gives ready false and code 4.
        if (pending && !hasRoom) {
            return 3;
        }
        if (conditionsMet && (blockedByImprint || blockedByMagicule)) {
            return 4;
        }
        if (ready && !hasRoom) {
            return 2;
        }
        if (ready) {
            return 1;
        }
        return 0;
    }

    private static String determineStatusLabel(int statusKind) {
        // Any code outside 1 to 4, including 0, falls through to "In Progress".
        return switch (statusKind) {
            case 1 -> "Ready";
            case 2 -> "Awaiting Slot";
            case 3 -> "Queued";
            case 4 -> "Blocked";
            default -> "In Progress";
        };
    }

    private static String determineActionLabel(boolean ready, boolean pending, boolean hasRoom) {
        // Routes that are not ready get no action text, matching enabled being false for them in
        // buildEntries.
        if (!ready) {
            return "";
        }
        if (pending) {
            return hasRoom ? "Claim Evolution" : "Queued";
        }
        if (!hasRoom) {
            return "Queue Evolution";
        }
        return "Awaken Skill";
    }

    private static int entryPriority(UltimateEvolutionMenu.EvolutionEntry entry) {
        // Turns status codes into sort keys so that 1 (ready) sorts first and 0 (in progress)
        // sorts last, even though 0 is the smallest code.
        return switch (entry.statusKind()) {
            case 1 -> 0;
            case 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            default -> 4;
        };
    }

    private static List<String> buildDetailLines(ServerPlayer player,
                                                 ResourceLocation targetSkillId,
                                                 ManasSkill targetSkill,
                                                 @Nullable List<ManasSkill> predecessors,
                                                 boolean conditionsMet,
                                                 boolean pending,
                                                 boolean hasRoom,
                                                 boolean blockedByImprint,
                                                 boolean blockedByMagicule) {
        List<String> lines = new ArrayList<>();
        // Lines starting with "#", ">", "!" and "[OK]"/"[NO]" form a simple line format; blank
        // strings act as section spacers.
        lines.add("# Evolution Route");
        lines.add("> " + routeLabel(predecessors));
        lines.add("");
        lines.add("# Essence");
        lines.add("> " + targetSkill.getSkillDescription().getString());
        lines.add("");

        if (pending && !hasRoom) {
            lines.add("! This evolution is queued until an ultimate slot opens.");
            lines.add("");
        } else if (conditionsMet && !hasRoom) {
            lines.add("! No ultimate slot is open. Activating this route will queue it.");
            lines.add("");
        }

        if (blockedByMagicule && targetSkill instanceof TensuraSkill tensuraSkill) {
            // Both values are truncated to whole numbers; for example, a max of 1234.7 shows as
            // 1234. A negative acquiring cost is clamped to 0.
            long maxMagicule = (long) EnergyHelper.getMaxMagicule(player);
            long requiredMagicule = (long) Math.max(0.0D, tensuraSkill.getDefaultAcquiringMagiculeCost());
            lines.add("[NO] max MP: " + maxMagicule + " / " + requiredMagicule);
        }

        if (blockedByImprint) {
            lines.add("! A directive or star-order imprint is bound to one of the source skills.");
        }

        lines.add("# Evolution Checklist");
        List<EvolutionCondition> conditions = conditionList(targetSkillId);
        // Returning early leaves the checklist section with only the warning line.
        if (conditions.isEmpty()) {
            lines.add("! No evolution checklist was found for this route.");
            return lines;
        }

        for (EvolutionCondition condition : conditions) {
            lines.add(formatChecklistLine(condition, player));
        }
        return lines;
    }

    private static String formatChecklistLine(EvolutionCondition condition, ServerPlayer player) {
        boolean passed = EvolutionCondition.checkWithoutEffects(condition, player);
        String raw = EvolutionCondition.checklistLine(condition, player).getString();

        // Keeps only the text after the first em dash, removes any further em dashes and trims.
        // For example, "Kill — 5 mobs" that passes becomes "[OK] 5 mobs"; text without a dash is
        // kept whole.
        int dashIndex = raw.indexOf("—");
        String detailText = dashIndex >= 0 ? raw.substring(dashIndex + 1).replace("—", "").trim() : raw;

        return (passed ? "[OK] " : "[NO] ") + detailText;
    }

    private static String routeLabel(@Nullable List<ManasSkill> predecessors) {
        return UltimateEvolutionHelper.describeEvolutionRoute(predecessors);
    }

    private static String primarySourceSkillId(@Nullable List<ManasSkill> predecessors) {
        return UltimateEvolutionHelper.primaryEvolutionSourceSkillId(predecessors);
    }

    private static List<String> sourceSkillIds(@Nullable List<ManasSkill> predecessors) {
        return UltimateEvolutionHelper.evolutionSourceSkillIds(predecessors);
    }

    private static boolean tryEvolveShub(ServerPlayer player) {
        // A player who already owns Shub cannot evolve into it again.
        if (SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.SHUB_NIGGURATH.get()).isPresent()) {
            return false;
        }

        if (EvolutionConditions.URIEL_TO_SHUB == null || !ShubNiggurathHelper.method1Ready(player)) {
            return false;
        }

        // The Shub conditions are checked again at selection time, so a stale menu cannot claim a
        // route whose conditions have since lapsed.
        if (!EvolutionCondition.EvolutionUtil.checkAll(player, EvolutionConditions.URIEL_TO_SHUB)) {
            return false;
        }

        // The confirmation-pending flag is cleared before completeEvolution runs, so it stays
        // cleared even if that call returns false.
        ShubNiggurathHelper.setShubConfirmationPending(player, false);
        return UltimateEvolutionHelper.completeEvolution(
                player,
                UltimateSkills.SHUB_NIGGURATH.get(),
                Component.translatable("trnightmare.evolution.shub").withStyle(ChatFormatting.DARK_GREEN));
    }
}
